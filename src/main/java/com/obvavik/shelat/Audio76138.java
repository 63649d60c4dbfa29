/*
 * Plays an audio playlist in an activity: it binds to AudioService for playback and to
 * AudioCacheService for downloads, lists the tracks in a RecyclerView, and mirrors playback in a
 * seek bar, play/pause buttons and a title line. The playlist comes either straight from resource
 * arrays or, when it is expandable, from Audio76138_PlaylistManager, which the activity drives
 * with LOAD, EXPAND and SAVE intents and which answers with local broadcasts that replace the
 * playlist field and pass it to the service. Service broadcasts change the controls only while the
 * service's playlist matches this one. Shuffle and repeat modes are stored in shared preferences
 * and copied to both the local and the service playlist. Context menu entries set ringtones after
 * a write-settings and storage permission chain, share tracks, show track info fetched by
 * background tasks, or control downloads.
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
import android.graphics.Color;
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

import com.obvavik.shelat.CacheItem.CacheState;
import com.obvavik.shelat.Playlist.RepeatMode;
import com.obvavik.shelat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as both the item-click and the
 * context-menu listener that refreshPlaylistView hands to PlaylistAdapter.
 */
public class Audio76138 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog and removeDialog. DIALOG_GETTING_TRACK_INFO is a progress
     * dialog whose onPrepareDialog starts the info fetch; showTrackInfo later removes it and shows
     * DIALOG_TRACK_INFO with the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was waiting on that permission.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu group ids. Each menu item's id is the playlist position, so
     * onContextItemSelected switches on the group and reads the position back from getItemId.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_AND_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_PAUSED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * One checker shared by every instance of this activity, used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreate; layoutManager is also what saveListPosition and restoreListPosition read
     * and scroll.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist. PlaylistManager broadcasts replace it, and onServiceConnected
     * swaps in the service's instance when the two match, so from then on both sides work on one
     * object.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy; it is null until binding
     * completes, so most code checks it before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    
    /**
     * True between cacheConnection's connect callback and onStop or a disconnect.
     */
    private boolean cacheServiceBound;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * onPrepareDialog can refill a recreated dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Uri of the last track whose info lookup gave nothing; hasNewHtml compares against it so a
     * second request for that uri shows empty info without fetching again. Volatile so a write
     * from any thread is seen by later readers.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info is being fetched and the task fetching it. showTrackInfo clears both
     * when a result arrives; the progress dialog's cancel listener and onDestroy cancel the task;
     * pendingItem survives recreation under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * trackInfoScrollY is captured from the dialog's scroll view on save and reapplied after
     * layout in onPrepareDialog; showingTrackInfo is true while the info dialog is open and
     * cleared by its OK button or by cancelling.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once and the
     * share paths use it as a fallback title.
     */
    int appNameResId = -1;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a start after a stop registers afresh and never twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitleText. Several paths compare it with the no_track string to
     * decide whether to overwrite or blank the title; it is also saved in the instance state.
     */
    private String statusText;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors replaces both, first at the end of onCreate and again
     * when the toolbar swatch is ready.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Gate which context menu entries are added and whether onContextItemSelected acts on them;
     * showShareAction decides between showing the share action and removing it from the options
     * menu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * The refresh options item, held only while needRefreshAction is true; showRefreshAction swaps
     * its action view for a progress layout.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether the refresh item stays in the menu; startProgressWhenReady
     * remembers a progress request made before the menu existed so onCreateOptionsMenu can replay
     * it.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * playlistExpandable means the tracks come through PlaylistManager, which turns on saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a configuration-change instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    private boolean autoPlayPending;

    /**
     * Track to start on first creation, read from the "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, by refreshPlaylistView or onServiceConnected, whichever runs with a playlist
     * and service first.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * pendingPermissionRequest holds the ringtone type code (1 ringtone, 2 notification, 3 alarm)
     * and pendingPermissionType holds the playlist position. Both are -1 when nothing waits, and
     * both survive recreation through the instance state.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested turns true as soon as
     * bindService is called. onStart binds only when both are false and onStop unbinds when either
     * is set, so one bind pairs with one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * cachedInfoTask is dropped when the cache service disconnects; cacheSyncTask is cancelled and
     * dropped in onStop.
     */
    private MetadataTask cachedInfoTask;
    private CacheSyncTask cacheSyncTask;

    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
    
    /**
     * Visibility phase for titleBlinker; each tick shows the current-time view when true, hides it
     * when false, then flips.
     */
    private boolean titleBlinkOn = false;

    /**
     * Built on the thread that constructs the activity, so posted runnables run on the UI thread,
     * where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Picks the accent and icon colours and tints the player controls. A white toolbar foreground
     * means no usable swatch colour, so the accent comes from the toolbar theme's primary text
     * colour; any other value is used directly. Play, pause, prev, next and both time labels get
     * the accent, while the shuffle and repeat indicators get iconColor until updateShuffleIcon
     * and updateRepeatIcon retint them by mode.
     */
    private void applyThemeColors(int toolbarForegroundColor) {
        if (toolbarForegroundColor == Color.WHITE) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // resolveResourceId returns 0 when the attribute is not set; accentColor then keeps
            // its earlier value.
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = toolbarForegroundColor;
        }
        // iconColor starts equal to the accent and is replaced below by the theme's secondary text
        // colour when a toolbar theme exists, with the accent passed along to that lookup.
        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Every view lookup is null-checked because the controls come from the inflated
        // music_controls stub and may be absent.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * First step of setting a sound once write-settings access is known. type is 1 ringtone, 2
     * notification or 3 alarm; position is the playlist row. Both go into the pending fields
     * first, because the permission result comes back to onRequestPermissionsResult with only the
     * request code, which is the type, and that method needs the position too.
     */
    private void checkPermissionAndSetRingtone(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks again on OK; Cancel or back clears the pending fields so a
            // later result does not act on a stale request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is pendingPermissionRequest, which
                                        // equals type here, so onRequestPermissionsResult can tell
                                        // ringtone, notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio76138.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No rationale needed: ask directly, with the type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Storage access already granted, so act now. Menu type 3 maps to sound type 4:
            // choosing Alarm gives setRingtoneOrSound(position, 4), and getRingtoneTypeName(4)
            // gives the alarm_sound string.
            switch (type) {
            case 1:
                setRingtoneOrSound(position, 1);
                break;

            case 2:
                setRingtoneOrSound(position, 2);
                break;

            case 3:
                setRingtoneOrSound(position, 4);
                break;
            }
            // Cleared after the immediate call, since no permission result will arrive for it.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Mirrors AudioService broadcasts into the controls. It returns at once unless the service's
     * playlist matches this activity's, so broadcasts about another playlist leave these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown name, so this branch relies on the
                // STATE extra holding a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Paused: show the play button and start blinking the current-time view until
                // playback resumes or stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;

                // Playing: updateSeekBarAndControls reloads duration and position and, since the
                // service is playing, schedules progressUpdater.
                case Playing:
                    updateSeekBarAndControls();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;

                // Preparing already shows the pause button and resets the seek bar and time to
                // zero, so the controls look active while the track loads.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    // onStop drops the seekBar reference, so it is looked up again before
                    // resetting.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    // A stop clears the title unless it is the no_track text, which stays on
                    // screen.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;

                default:
                    break;
                }
                // Every state change redraws all rows so each row's play-state indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move both the seek bar and the time label; the max was
                    // set from the duration in updateSeekBarAndControls.
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked when the service is
                // stopped and the title shows something other than no_track; for example, a
                // stopped service with the title "Error" gets "", so the old track name does not
                // come back after a stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Errors replace the title line with the service's message; a missing message
                // changes nothing.
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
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
     * Handles PlaylistManager replies: a loaded or expanded playlist replaces the field and goes
     * to the service; a failed load starts an expansion; an expansion error only stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio76138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is swapped, against the old playlist: true when the
                // service exists and either has no playlist or holds one matching the current one.
                // A service playing some other playlist gives false and is not handed the new one
                // here.
                boolean loadNewPlaylist = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)));
                // The modes in effect are read before the swap and written onto the loaded
                // playlist, so loading never changes the user's shuffle or repeat choice.
                RepeatMode pausedRepeatMode = getRepeatMode();
                ShuffleMode pausedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio76138_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = pausedRepeatMode;
                    playlist.shuffleMode = pausedShuffleMode;
                    // Order matters: the service is synced first so refreshPlaylistView sees the
                    // service's playlist when it decides about auto-play, and savePlaylist stores
                    // the playlist with the current modes.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (loadNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndControls();
                    if (audioService != null) {
                        // A paused service playing this playlist resumes the blink that the
                        // refreshed controls would otherwise lack.
                        if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio76138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so build it again from the resource arrays through an
                // expansion.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio76138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except nothing is saved here, since the expansion
                // request already asked the manager to save afterwards, and the refresh progress
                // is hidden at the end.
                boolean loadNewPlaylist = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)));
                RepeatMode pausedRepeatMode = getRepeatMode();
                ShuffleMode pausedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio76138_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = pausedRepeatMode;
                    playlist.shuffleMode = pausedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (loadNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.obvavik.shelat.Audio76138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shelat.Audio76138.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local holds a PlaylistStatus name from the extra; it is separate from the
                // statusText field that stores the title text.
                String statusText = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on an unknown name; only ERROR_EXPANDING changes anything, by
                    // stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and playback state over to a newly loaded playlist
    // and hands that playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist is not equal to the current field, the track position
                // has to be carried over; when it does not even match the new playlist, the
                // service is playing something else and is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Prefer the service's own index if it still points at the service's current
                    // item; otherwise look the current item up in the new playlist, first as an
                    // item and then by uri, giving -1 when nothing is found or nothing is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An invalid index such as -1 leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets saveListPosition store the real player state with
                // the playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, so the new playlist always
            // ends up in the service here.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds the share text for one item. With title "Song", album "A", no artist and year "1999"
     * the text is "Song (A, 1999)"; an item with a URL appends " " and its uri. With no title, the
     * uri alone is used, or "" when that is empty too. The result is always wrapped in the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        // An item of null still yields the format string with an empty argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the manager to load the saved playlist file; maxAgeMillisecs is 0 when onCreate must
     * restore a track info dialog and one day otherwise. The reply arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.obvavik.shelat.Audio76138.PlaylistManager.action.LOAD", null, this,
                Audio76138_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76138_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Shows a finished lookup. The pending fields are cleared at once, so onDestroy or a late
     * cancel no longer touches the done task, and the dialog work is posted to uiHandler because
     * the task callbacks that call this may run off the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title = "";
                    String shoutcast = "";

                    // null and the TrackInfo2.empty() result, compared with ==, both give a
                    // dialog holding only the title.
                    if (result != null && result != TrackInfo2.empty()) {
                        // Separator from the platform property, so the dialog text breaks lines
                        // the way the device expects.
                        String newline = System.getProperty("line.separator");
                        String message = result.getSongTitle();
                        // A stream song title is placed two lines under the item title, e.g.
                        // "Radio One", blank line, "Artist - Song"; an empty song title leaves
                        // just "Radio One".
                        if (message.length() > 0) {
                            title = item.title + newline + newline + message;
                        } else {
                            title = item.title;
                        }
                        // A non-zero status counts as online; listener counts and bitrate follow
                        // on separate lines and become the shoutcast section.
                        String status = result.status != 0 ? getString(R.string.metadata_status_online)
                                                           : getString(R.string.metadata_status_offline);
                        status += newline;
                        status += getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners);
                        status += newline;
                        status += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        status += newline;
                        status += getString(R.string.metadata_max_listeners, result.maxListeners);
                        status += newline;
                        status += getString(R.string.metadata_bitrate, result.bitrate);
                        shoutcast = status;
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked here; the TrackInfoCallback path fills
                    // them in a later post and recreates the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result always opens scrolled to the top; only a restored dialog
                    // reuses a saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable tinted with the accent; every other mode puts back the
     * shuffle drawable tinted with iconColor, so an accent tint marks shuffle as on.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it matters: the local playlist, the service playlist, the
     * indicator and the stored preference. Turning shuffle on reorders the local playlist
     * immediately; turning it off only changes the mode field here.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        Playlist audioPlaylist = (playlist != null ? playlist : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                audioPlaylist.shuffle();
            }
        }
        Playlist srvPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (srvPlaylist != null) {
            srvPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled unless it already has the local playlist's
                // order. When both fields refer to one object, as after onServiceConnected adopts
                // the service's instance, the shuffle above has already reordered it, and this
                // check decides whether a second shuffle happens.
                if ((playlist != null ? ((srvPlaylist.hasSameOrder(playlist)) == false) : true)) {
                    srvPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored under PLAYLIST_MODE; getShuffleMode reads that key first, so this stored value
        // wins over either playlist's field. commit writes synchronously before the toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both with
     * the accent; OFF uses the plain drawable with iconColor, so the accent tint marks repeat as
     * on.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference, then shows the message if one is given. The menu paths pass null so no toast
     * appears.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and outside touches, which no button reports.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A service playing some other playlist counts as not playing here, so this screen then
        // offers Play; exactly one of the two buttons is visible afterwards.
        playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one; callers pass a track uri, and
     * a null uri counts as nothing new.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Shown when Settings.System.canWrite is false. OK opens the system screen for this package,
     * and its result comes back to onActivityResult, which continues with the storage permission
     * check; Cancel or back drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.obvavik.shelat"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                            break;

                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, which is how setShuffleMode and setRepeatMode skip
        // the toast for menu-driven changes.
        if ((message != null) && (message.length() > 0)) {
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
     * Final step of setting a sound; type is 1 ringtone, 2 notification or 4 alarm. It refuses
     * without mounted external storage, for an invalid position, for live streams, and for a
     * ringtone on a device without a phone radio; otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setRingtoneOrSound(int position, int type) {
        boolean isMounted = isExternalStorageMounted();
        if (isMounted) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String unableToSet = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasCellRadio = hasCellRadio();
                        // Only the ringtone needs a phone radio; notification and alarm sounds go
                        // ahead on any device.
                        if ((hasCellRadio == false) && (type == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio76138.this, SetRingtoneService.class);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String unableToSet = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; it stays null, and the call does nothing, when the
     * controls are missing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts one row. The current index is set first, the playlist is handed to the service, and
     * the play action carries TRACK_INDEX. The item comes from the adapter, so without an adapter
     * nothing starts even though the index has moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Auto-resume is switched off for an explicit play request.
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes updateSeekBarAndControls treat the title as
                // unknown and rewrite it from the service's now-playing text.
                trackTitleView = null;
                // A bind still missing is requested with the same play intent; onServiceConnected
                // then refreshes the controls instead of the direct call below.
                if (serviceBound == false) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarAndControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

	/**
	 * Gives "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
	 */
	private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
	}

    /**
     * Maps sound types to display names: 1 ringtone, 2 notification_sound, 4 alarm_sound. Any
     * other value throws IllegalArgumentException, so callers must translate the menu code 3 into
     * 4 first.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
        case 1:
            resId = R.string.ringtone;
            break;

        case 2:
            resId = R.string.notification_sound;
            break;

        case 4:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new java.lang.IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so later comparisons and the saved
        // state see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A playlist built only
     * from id, source, current modes and owner class is set as the manager's loaded playlist
     * before EXPAND starts, the intent carries the four array ids and the file name, and
     * SAVE_AFTER_EXPANDING asks the manager to store the result. The refresh progress then runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio76138.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio76138_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio76138/playlist_23";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio76138_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76138_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76138_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio76138_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76138_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76138_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Background pass that brings cache service records in line with files on disk and with the
     * playback service, returning true when any row's cache state changed. It works through its
     * audio field, which must refer to the activity before execute is called; onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio76138 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = audio.playlist;
            boolean iconsNeedRefresh = false;
            if ((currentPlaylist != null) && (audio.audioCacheService != null)) {
                boolean wifiConnected = false;
                boolean cellularAllowed = false;
                // The flag named cellularAllowed holds the isWifi result and wifiConnected holds
                // the isOnline result. getFileExists checks files only when the first is true, and
                // queued downloads start only when the second is true.
                cellularAllowed = NetworkState.isWifi();
                wifiConnected = NetworkState.isOnline();
                if (audio.audioService != null) {
                    // Items count as current only when this playlist matches the service's;
                    // otherwise the comparison item is a placeholder from AudioItem.empty().
                    boolean isCurrentPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrentPlaylist ? audio.audioService.getCurrentItem()
                                                               : AudioItem.empty());
                    int itemCount = audio.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Checked before every item, so cancel(true) from onStop ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                // A pinned item whose file check fails is marked not downloaded.
                                if (cacheItem.pinned) {
                                    if (!getFileExists(cellularAllowed, cacheItem)) {
                                        audio.audioCacheService.setDownloaded(uri, false);
                                        iconsNeedRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (getFileExists(cellularAllowed, cacheItem)) {
                                        audio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audio.audioCacheService.setState(uri, CacheState.NONE);
                                    }
                                    iconsNeedRefresh = true;
                                }
                                CacheState state = cacheItem.state;
                                // A queued download starts only for an item that is downloadable
                                // and not a live stream.
                                if (wifiConnected && (state == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheState.PLAYING) ||
                                        (state == CacheState.STREAMING)) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    audio.audioCacheService.setState(uri, CacheState.STOPPED);
                                    iconsNeedRefresh = true;
                                }
                            }
                            // The current track's state follows the service: streaming or playing
                            // while it plays, paused while paused; any other service state leaves
                            // the record as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheState newState = null;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    newState = CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    audio.audioCacheService.setState(uri, newState);
                                    iconsNeedRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run. Each continue skips
                    // setting the refresh flag: a pinned item whose file check passes, or an
                    // unpinned item not in DOWNLOADED, changes nothing.
                    int itemCount = audio.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!getFileExists(cellularAllowed, cacheItem)) {
                                        audio.audioCacheService.setDownloaded(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (getFileExists(cellularAllowed, cacheItem)) {
                                        audio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audio.audioCacheService.setState(uri, CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                iconsNeedRefresh = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            return iconsNeedRefresh;
        }

        /**
         * True only when the first argument is true, the cache service is bound, the record has a
         * non-empty file name, and a file exists at the path the service builds for it.
         */
        private boolean getFileExists(boolean cellularAllowed, CacheItem cacheItem) {
            boolean fileExists = false;
            if (cellularAllowed && (audio.audioCacheService != null)) {
                String fileName = cacheItem.fileName;
                if ((fileName != null) && (fileName.length() > 0)) {
                    String fullPath = audio.audioCacheService.getPath(cacheItem.fileName);
                    if (new File(fullPath).exists()) {
                        fileExists = true;
                    }
                }
            }
            return fileExists;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean iconsNeedRefresh = (Boolean) result;
            // A cancelled pass never touches the list; a finished one redraws all rows only if
            // something changed.
            if (!isCancelled()) {
                if (iconsNeedRefresh.booleanValue()) {
                    if (audio.recyclerView != null) {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the playlist in the list and runs a pending auto-play. The first call creates the
     * adapter with this activity as context and both listeners; later calls swap the playlist into
     * the existing adapter, and the saved scroll position is restored each time.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio76138));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // Auto-play starts only when the service is stopped, or paused on some other playlist,
            // so a playlist already playing or paused here is not restarted.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is consumed even when playback was not started, so it acts at most
                // once.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the flag is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed file name keeps the shuffle and repeat modes apart from the list position, which
     * getPreferences stores in a file tied to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The preference read supplies OFF when the key is missing, so the fallbacks below run
        // only if getPrefs returns null.
        Playlist.RepeatMode repeatMode = readRepeatModePref();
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
        // Same pattern as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode = readShuffleModePref();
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

    private Playlist.RepeatMode readRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored string is not a RepeatMode name.
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null);
    }

    private Playlist.ShuffleMode readShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int prevIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(prevIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, e.g. a single row taller than the screen, and is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current index are stored only when a playlist exists.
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
     * True whenever the service exists and its playlist matches this one, whatever the playback
     * state; callers use it to decide whether service broadcasts and actions concern this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
               (playlist.matches(audioService.getPlaylist())));
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 there is no runtime write-settings check, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasCellRadio() {
        // Assumes a radio when no telephony service is available; only PHONE_TYPE_NONE means none.
        boolean hasRadio = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            hasRadio = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasRadio;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu built, the progress view goes on the refresh item at once and no replay is
     * needed; before that, startProgressWhenReady is set so onCreateOptionsMenu can show the
     * progress once the item exists.
     */
    private void showRefreshAction() {
        boolean canStartNow = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            canStartNow = false;
        }

        startProgressWhenReady = canStartNow;
    }

    /**
     * Also clears the replay flag, so a menu built later does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Central refresh of the player controls. With the service on this playlist it enables the
     * seek bar, loads duration and position, fixes the title, schedules progressUpdater while
     * playing and installs the seek listener; otherwise it disables and zeroes everything and
     * shows no_track.
     */
    private void updateSeekBarAndControls() {
        // Looked up fresh each time because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);
                    // The title is rewritten from the service only when the view was dropped,
                    // nothing is set, or it shows no_track, so an error message already on the
                    // title survives a refresh.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position yet; both the bar and the label then
                    // show zero.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    totalTime = audioService.getDuration();
                    setTotalTimeText((totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00"));
                    if (audioService.isPlaying()) {
                        // Restarts the once-a-second polling loop that progressUpdater keeps going
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the progress updates made by code do not feed
                        // back into seekTo; the label follows the thumb even when the service
                        // plays another playlist.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                // Rows are redrawn so no row keeps showing as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static loaded-playlist holder rather than
     * through the intent; SAVE then writes it to the same file LOAD reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio76138.PlaylistManager.action.SAVE", null, this,
                Audio76138_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76138_playlist.json");
        Audio76138_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopTitleBlink() {
        // The current-time view is made visible again because the blinker may have stopped in its
        // hidden phase.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On bind it stores the service, refreshes the controls, resumes the pause blink, and then
     * settles which playlist instance both sides use before running any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateSeekBarAndControls();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist; a matching one is adopted instead, so
                // the list and the service share one object and index or order changes by the
                // service show in the rows.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshPlaylistView, this path plays the pending track without checking
                // the service state, since it runs right after binding.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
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

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // Called as soon as the cache service is bound, before anything else uses it:
            // switchToCache with audio_cache.dat, then requestMergeAndDelete with
            // Audio76138_cache.dat.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio76138_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cachedInfoTask = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; started while playback
     * is paused and stopped by stopTitleBlink or onDestroy.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second and posts itself again only while the service
     * plays, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // A -1 position is written to the bar as is while the label shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio76138");
    }

    /**
     * Builds a row's context menu. Every entry uses the position as its item id so
     * onContextItemSelected gets the row back; the ringtone entry needs both its flag and a phone
     * radio, matching the check in setRingtoneOrSound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneMenu && hasCellRadio()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio76138_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check uses the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only the write-settings request is handled here: with access now granted and both pending
     * fields set, the storage check resumes; without access the request is dropped. Every code
     * still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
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

    /**
     * Handles the music control buttons. Play hands the playlist to the service and starts its
     * current index, or 0 without a playlist; prev and next go through the service only while it
     * plays this playlist and otherwise just move the local index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio76138");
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; e.g. a tap on OFF
                // gives ONE_TRACK with the repeating_current_song toast.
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
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the blinker and cancelling a running lookup keeps callbacks from reaching the
        // destroyed screen; the service reference is dropped before super runs.
        titleBlinker.stop();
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
        // Share text is tried in order: the service's track title plus its URL, then the
        // playlist's current item, and finally the app name in the listening_to string. A service
        // title equal to no_track is skipped, leaving only the URL.
        String shareText = "";
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            saveListPosition();
            // Refresh saves the list position first so the rebuilt list can scroll back to it,
            // then runs a full expansion.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio76138");
            handled = true;
        } else if (id == R.id.share) {
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if ((current != null) && current.hasUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += current.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem currentItem = playlist.getCurrentItem();
                shareText = buildNowPlayingText(currentItem);
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        } else if ((id == R.id.shuffle_mode_on) || (id == R.id.shuffle_mode_off)) {
            ShuffleMode shuffleMode;
            if (id == R.id.shuffle_mode_on) {
                shuffleMode = ShuffleMode.SHUFFLE;
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
            setShuffleMode(shuffleMode, null);
        } else if ((id == R.id.repeat_mode_off) ||
                  (id == R.id.repeat_mode_single) ||
                  (id == R.id.repeat_mode_all)) {
            // Repeat choices from the menu apply only when a playlist exists.
            if (playlist != null) {
                if (id == R.id.repeat_mode_off) {
                    Playlist.RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else if (id == R.id.repeat_mode_single) {
                    Playlist.RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    Playlist.RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition finds it after any
        // return to the screen.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills managed dialogs before they show. For track info each section's heading, divider and
     * text are shown only when the matching field is non-empty. For the progress dialog it starts
     * the lookup for pendingItem, picking the task by item kind.
     */
    @Override
    protected void onPrepareDialog(int dialog, Dialog dialogObject) {
        final AudioItem item;
        super.onPrepareDialog(dialog, dialogObject);
        TextView textView;
        if (dialog == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the text;
                        // scrolling earlier would have nothing to scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (dialog == DIALOG_GETTING_TRACK_INFO) {
            item = pendingItem;
            if (item != null) {
                // Live streams use StreamInfoTask2, unless the uri is the last one that failed,
                // which gets empty info at once.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        final AudioItem audioItem = item;
                        pendingItem = audioItem;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            AudioItem downloadItem = audioItem;
                            @Override
                            public void onDownloaded(TrackInfo2 result) {
                                // A null or empty result records this uri as failing, so the next
                                // request shows empty info instead of fetching again. Any other result
                                // clears the record.
                                lastBadHtml = (result == null || result == TrackInfo2.empty() ? downloadItem.uri : null);
                                showTrackInfo(downloadItem, result);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        pendingTask = task;
                        String[] params = new String[1];
                        params[0] = item.uri;
                        task.execute(params);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    return;
                }
                final AudioItem audioItem = item;
                pendingItem = audioItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    AudioItem downloadItem = audioItem;
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        // A null result records the uri as failing; any result clears the record.
                        lastBadHtml = (result == null ? downloadItem.uri : null);
                        // The dialog is shown first with empty stream info; the fields set in the
                        // runnable below come afterwards because uiHandler runs posts in order, so
                        // showTrackInfo's own post, which blanks artist, album and year, runs
                        // first and the recreated dialog then shows the values.
                        showTrackInfo(downloadItem, TrackInfo2.empty());
                        if (result != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    trackInfoArtist = result.artist;
                                    trackInfoAlbum = result.album;
                                    trackInfoYear = result.year;
                                    removeDialog(DIALOG_TRACK_INFO);
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are read through an asset file descriptor; anything else is
                // fetched by uri with StreamInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String fileUri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset path: folder "audio" and
                        // uri "a.mp3" give "audio/a.mp3".
                        if ((folder != null) && (!"".equals(folder))) {
                            fileUri = folder + "/" + fileUri;
                        }
                        AssetFileDescriptor afd = this.getAssets().openFd(fileUri);
                        AssetFileDescriptor[] params = new AssetFileDescriptor[1];
                        params[0] = afd;
                        task.execute(params);
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                } else {
                    StreamInfoTask task = new StreamInfoTask(listener);
                    pendingTask = task;
                    String[] params = new String[1];
                    params[0] = item.uri;
                    task.execute(params);
                }
            } else {
                // No pending item, e.g. a progress dialog restored without one, so the dialog is
                // removed and an error toast is shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio76138.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Dispatches context menu actions; the item id is the playlist position and the group picks
     * the action. Groups handled here return true, other groups and an id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int position = item.getItemId();
        if (position != -1) {
            switch (groupId) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem pi = playlist.getItem(position);
                    if (pi != null) {
                        // Storing the item before showDialog lets onPrepareDialog start the lookup
                        // for it.
                        pendingItem = pi;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (showRingtoneMenu) {
                    // Write-settings access is checked before the storage permission; the same
                    // type codes 1, 2 and 3 travel through both requests.
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String shareText = buildNowPlayingText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_PAUSED:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio76138");
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
		                Intent intent = null;
                        // A bound cache service downloads directly; otherwise an intent starts the
                        // cache service with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri);
                        } else {
                            intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            case MENU_GROUP_PLAY_AND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem playDownloadItem = playlist.getItem(position);
                    if ((playDownloadItem != null) && playDownloadItem.isDownloadable() &&
                            !playDownloadItem.type.isLiveStream()) {
                        // Two separate IdGenerator codes are used because PendingIntent equality
                        // ignores extras; reusing a code for an equal intent would return the same
                        // PendingIntent, with its old extras, for the play and load intents.
                        int requestCode = IdGenerator.next();
                        String title = playDownloadItem.title;
                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            // The play intent carries enough to rebuild context later: playlist
                            // id, the manager's action prefix, the track title, and a
                            // PendingIntent that reloads the saved playlist.
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                              Audio76138_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio76138_PlaylistManager.createLoadIntent(this,
                              "Audio76138_playlist.json");
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                              playIntent, 0);
                        if (pendingIntent != null) {
		                    Intent intent = null;
                            if (audioCacheService != null) {
                                // The bound cache service gets the play PendingIntent to fire
                                // after the download; the unbound path passes the same intent
                                // through the AUTOPLAY extras.
                                audioCacheService.download(playDownloadItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", playDownloadItem.uri);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio76138");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_PAUSE:
                if ((audioService != null) && (playlist != null) &&
                       (playlist.matches(audioService.getPlaylist()))) {
                    // Pause and stop act only on the row that is current in a playlist the service
                    // is playing.
                    if (playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null) &&
                       (playlist.matches(audioService.getPlaylist()))) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_RESTART:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack = ((playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position)));
                    // Restart on the current track seeks the service to 0 and clears stored
                    // progress; for any other row only the stored progress is cleared, and without
                    // a cache service nothing changes, so the redraw is skipped.
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    } else {
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(deleteItem.uri);
                        } else {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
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
     * Builds the screen: inflates the music controls, wires the buttons and list, restores saved
     * dialog and status state, then gets the playlist either from the manager or straight from
     * resources, and finally applies the colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio76138_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated layout's own id in place, so
            // R.id.music_controls still finds the bar in onToolbarSwatchReady.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check from here on, so the audio_main layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean loadNewPlaylist = false;
        if (savedInstanceState != null) {
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending or visible track info dialog forces a fresh load with a max age of 0.
            loadNewPlaylist = ((pendingItem != null) || showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is read only on a fresh start, so recreation after rotation does not play
            // the track again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With the manager idle: an expandable playlist is loaded from its saved file, which may
        // in turn lead to an expansion; a fixed one is built from the resource arrays and shown at
        // once.
        if (!Audio76138_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio76138_track_types,
                    R.array.Audio76138_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || loadNewPlaylist) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio76138/playlist_23";
                builder = builder.fromResources(this, R.array.Audio76138_track_files,
                        R.array.Audio76138_track_titles,
                        R.array.Audio76138_track_descriptions,
                        R.array.Audio76138_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy and its broadcast will deliver the playlist;
            // expandability is recomputed only on a fresh start since a restart restored it, and
            // progress shows while it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio76138_track_types,
                        R.array.Audio76138_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio76138_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // White means no swatch colour yet, so the accent comes from the toolbar theme until
        // onToolbarSwatchReady supplies the real colour.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo so it is
     * not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int dialog) {
        Dialog dialogObject = null;
        switch (dialog) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialogObject = builder
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface di, int which) {
                              showingTrackInfo = false;
                         }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface di) {
                              showingTrackInfo = false;
                         }
                    })
                    .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(this.getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the lookup and removes the dialog, so
                    // a late result does not open the info dialog.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialogObject = progress;
            break;

        default:
            dialogObject = super.onCreateDialog(dialog);
            break;
        }
        return dialogObject;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action with its icon when showShareAction is set, and
        // removed from the menu otherwise.
        if (showShareAction) {
		    MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		        if (item != null) {
			        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			        item.setIcon(R.drawable.ic_share_black_24dp);
		        }
		    }
	    } else {
		    menu.removeItem(R.id.share);
	    }

	    // The refresh item is kept only for expandable playlists; a progress request made before
	    // the menu existed is replayed now that the item can be found.
	    if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenReady) {
		        showRefreshAction();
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
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                                                                                 R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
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
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the type chosen in the menu: 1 ringtone, 2 notification, 3 alarm, and 3
     * becomes sound type 4. A denial does nothing, and the pending fields are cleared for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingPermissionType, 1);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingPermissionType, 2);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingPermissionType, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After coming back, an expandable playlist is refreshed: an EXPANDED status runs a full
        // expansion, a SAVED one reloads the file with a one-day max age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio76138_PlaylistManager.readStatus(this);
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
     * Saves permission, dialog and refresh state for onCreate. The scroll offset is read from the
     * live dialog view only while the info dialog is showing; otherwise the last stored offset is
     * kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start/stop cycle, registers the three receivers with the local
     * broadcast manager, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with player type 0 is only the bind intent here; playback begins
            // through the actions sent from onClick or playTrack.
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter intentFilter = new IntentFilter(
                    "com.obvavik.shelat.Audio76138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio76138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio76138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvavik.shelat.Audio76138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvavik.shelat.Audio76138.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBarAndControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync pass, unbinds both services and unregisters the receivers. Dropping the cached views
     * makes the next start look them up again, and the refresh progress is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && (Audio76138_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A white background is treated as no swatch colour, so the controls bar keeps its colour; the
     * text colour is always passed to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
}
