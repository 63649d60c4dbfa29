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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own row-click and
 * context-menu listener for PlaylistAdapter, so all user input funnels into onClick, onItemClick
 * and onCreateItemContextMenu/onContextItemSelected below.
 */
public class Audio76165 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Filled in by playbackConnection.onServiceConnected and set to null again in onDestroy; it
     * stays null until the asynchronous bind completes, which is why every use below tests it
     * first.
     */
    private AudioService audioService = null;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; playTrack reads it
     * to decide whether it must bind again or can just refresh the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so a second onStart or playTrack does not issue a duplicate
     * bind while the first is still pending; onStop clears it together with serviceBound after
     * unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * The list shown in the RecyclerView; it can be null until it is built in onCreate or
     * delivered by the playlist manager, and it may be swapped for the service's own instance when
     * the two match.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private MetadataTask metadataTask;
    // Fallback colors until the toolbar theme is applied.
    private int accentColor = 0xDFFFFFFF;
    /**
     * Colour for shuffle and repeat icons in their "off" state; applyToolbarTheme derives it from
     * accentColor, and the icon updaters switch to accentColor when a mode is active.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Holds the last swatch colour from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;
    /**
     * Remembers that the refresh spinner should appear once the options menu exists;
     * showRefreshAction sets it when refreshMenuItem is still null, and onCreateOptionsMenu
     * consumes it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and survives
     * recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item from the last onCreateOptionsMenu, or null when the menu was not built yet
     * or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * All three receivers below are registered on this in-process broadcast manager, not on the
     * system-wide one.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Asks refreshAdapter or onServiceConnected to start track 0 once both a playlist and a
     * service exist; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track index requested by the launching intent, or -1 for none; it is cleared to -1 once
     * refreshAdapter or onServiceConnected has acted on it.
     */
    private int autoPlayTrack = -1;

    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils once and later share texts reuse
     * it.
     */
    int appNameResId = -1;
    /**
     * Vertical scroll offset of the track-info dialog, saved so a rotated dialog reopens at the
     * same spot.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings below are the texts shown in dialog 2; showTrackInfo and the
     * track-info callbacks write them and onSaveInstanceState carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched while dialog 3 is up; when it is non-null at save
     * time it is parcelled, and onCreate then asks for an immediate playlist load.
     */
    AudioItem pendingItem;
    /**
     * Root view of the track-info dialog; it is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Background fetch for the track-info dialog; it is cancelled when dialog 3 is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info fetch came back empty; hasNewHtml compares against it
     * so the same stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be on screen; both of the dialog's dismiss paths
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * restored after recreation.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * Display rotation at the time the activity was created.
     */
    private int displayRotation = -1;
    /**
     * Request code of a ringtone, notification or alarm action waiting on a permission, or -1 for
     * none; it is saved in the instance state because the settings-screen round trip can recreate
     * the activity.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position that the pending permission action applies to, or -1; setRingtone receives
     * it as the index once permission arrives.
     */
    private int pendingPermissionMode = -1;
    /**
     * Whether the playlist comes from the manager's load/expand cycle instead of the static
     * resource arrays; onRestart and onStop only do manager work when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and cleared in onStop so no cache reconciliation outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Tracks the cache service binding; onServiceConnected sets it and onStop and
     * onServiceDisconnected clear it.
     */
    private boolean cacheBound;
    /**
     * Bound cache service instance, or null, in which case the cache actions fall back to
     * startService intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * Hook from AndromoActivity that supplies this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch colour of -1 means no colour was extracted, so the control bar keeps its layout
     * background; the text colour is passed through unchanged and applyToolbarTheme treats -1 as
     * "derive from theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Picks accentColor from the given text colour, or from the toolbar theme's primary text
     * colour when it is -1. tintColor is then the theme's secondary text colour based on that
     * accent. If the toolbar_theme attribute does not resolve (id 0), accentColor keeps its
     * previous value (initially 0xDFFFFFFF) and tintColor equals it.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = textColor;
        }
        tintColor = accentColor;
        // The theme id is resolved again here because the first lookup only runs in the -1 branch.
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        // Transport buttons and the title and time labels all take accentColor, while only the
        // shuffle and repeat indicators take tintColor; updateShuffleIcon and updateRepeatIcon
        // later recolour those two by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio76165_activity_title);

        // Replaces the stub with the music_controls layout; with NO_ID as the inflated id, the
        // inflated root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other controls only need a listener once.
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

        // The cast has no null check, so the audio_main layout must contain a RecyclerView with
        // this id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayouts of itself when only row contents change,
        // as the many notifyDataSetChanged calls do.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Becomes true when a track-info fetch was interrupted by recreation; it then forces the
        // playlist load below to use a zero maximum age.
        boolean fetchMetadata = false;
        // Restores exactly the keys written in onSaveInstanceState; the int keys default to -1 or
        // 0 and the string keys default to null when absent.
        if (savedInstanceState != null) {
            pendingPermissionMode = savedInstanceState.getInt("PendingPermissionMode", -1);
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fetchMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back into the title view right away, before any service
            // connection can overwrite it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if we were launched to auto-play a particular track.
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is honoured only on a fresh launch, so a rotation (non-null saved state)
            // does not restart the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle this instance decides how to obtain the playlist; when it is
        // already loading or expanding, the result will arrive as a broadcast and only the menu
        // state is set up here.
        if (!Audio76165_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio76165_track_types, R.array.Audio76165_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age handed to the manager for the saved playlist file: 0 when a
                // track-info dialog is showing or was being fetched, otherwise
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                long delay = (showingTrackInfo || fetchMetadata) ? 0 : DateUtils.DAY_IN_MILLIS; // 24 hours
                startPlaylistLoad(delay);
            } else {
                // Non-expandable case: the playlist comes straight from the four resource arrays.
                // It gets the same id that expandPlaylist uses and the stored shuffle and repeat
                // modes, so the service can compare it with the list it holds.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio76165/playlist_24";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio76165_track_files,
                        R.array.Audio76165_track_titles,
                        R.array.Audio76165_track_descriptions,
                        R.array.Audio76165_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                // refreshAdapter creates the adapter; the service is usually not bound yet, so any
                // auto-play waits for onServiceConnected.
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // Recomputed only on a fresh start; after recreation the saved PlaylistIsExpandable
            // and NeedRefreshAction values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio76165_track_types, R.array.Audio76165_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh spinner, or sets
            // startProgressWhenReady if the menu is not built yet.
            if (Audio76165_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the theme colours before any toolbar swatch is known; onToolbarSwatchReady may
        // reapply them later.
        applyToolbarTheme(-1);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.obvavik.shelat.Audio76165.PlaylistManager.action.LOAD", null, this, Audio76165_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76165_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Save instance state in case of device orientation change, etc.
     *
     * @param outState Saved state info.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate; a rename on either side silently loses
        // that value.
        super.onSaveInstanceState(outState);
        outState.putInt("PendingPermissionMode", pendingPermissionMode);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);

        // Only written when a fetch is in progress, so onCreate's null check on GettingTrackInfo
        // tells whether to restart.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is refreshed from the live dialog only while it is showing; otherwise
        // TrackInfoScrollY is not written and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restore the saved instance state.
     *
     * @param savedInstanceState Saved state info.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * If the options menu already exists, the spinner replaces the refresh icon and the request is
     * consumed; otherwise startProgressWhenReady stays true until onCreateOptionsMenu runs.
     */
    private void showRefreshAction() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilds the menu and decides which optional items stay: share is pinned to the action
        // bar with its own icon when shareOptionVisible, and refresh is kept only when
        // needRefreshAction.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The item is captured so showRefreshAction and hideRefreshAction can swap its action
            // view later; a deferred spinner request is applied now.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the sub-menu entry that matches the stored modes on each menu opening: shuffle is
        // "off" only for SEQUENTIAL, and repeat falls back to "off" for any mode other than
        // ONE_TRACK or ALL_TRACKS.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // This entry only shows a "no current track" toast and never scrolls the list.
                Toast.makeText(Audio76165.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {
                // Share text is taken first from the service when it has a track: the formatted
                // listening_to string around the now-playing text (unless it is empty or the
                // no-track label), followed by a space and the item's URI when it has one. Without
                // a service track the playlist's current item is used, and with neither the app
                // name is used.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(Audio76165.this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.refresh:
                handled = true;
                // Saves the list position first so the list can scroll back to it after the
                // expanded playlist arrives and refreshAdapter runs.
                saveScrollAndState();
                expandPlaylist();
                buildEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio76165");
                break;

            case R.id.stop:
                // Stop goes to the service as a start command with its stop action, rather than as
                // a direct method call.
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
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
                // Repeat changes are applied only when a playlist exists, and only then is the
                // item marked as handled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * When the delayed ad load fires, the content ad is reloaded into the same container that
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reloads or re-expands an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed here: an EXPANDED status triggers a new
        // expansion, SAVED triggers a load with a 24-hour maximum age, and any other status does
        // nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio76165_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void expandPlaylist() {
        // The intent targets the application context and the manager class, and the expanded list
        // is reported back as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.obvavik.shelat.Audio76165.PlaylistManager.action.EXPAND", null, Audio76165.this.getApplicationContext(),
                Audio76165_PlaylistManager.class);
        // An item-less playlist carrying the id, source, modes and owner is handed to the manager
        // first, so the expanded result keeps these settings; the track data comes from the
        // resource ids put in the intent below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio76165/playlist_24";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio76165_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76165_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76165_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76165_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76165_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76165_playlist.json");
        // The manager also writes the expanded list to Audio76165_playlist.json, so a later
        // startPlaylistLoad can find it.
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Save the list position and playlist state.
     * This is also done in onPause.
     */
    private void saveScrollAndState() {
        // Writes to the activity's private preferences: the first fully visible row (or 0 when
        // none is fully visible and the call returns -1), plus the player state name and current
        // index when a playlist exists. commit writes synchronously.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The activity is pausing, so save the list position and playlist state.
     */
    @Override
    public void onPause() {
        // Saving here makes the list position survive the activity being stopped or killed.
        super.onPause();
        saveScrollAndState();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the adapter on first use and later only swaps its playlist, then scrolls back to the
     * saved row. A pending auto-play runs only when both a playlist and a service exist: it plays
     * when the service is stopped, or paused on a different playlist, and leaves a playing service
     * alone. Both auto-play flags are cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio76165);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // selectionChanged is true when the service's playlist does not match this one, so
                // a paused service is only taken over for a different list.
                boolean selectionChanged = playlist.matches(audioService.getPlaylist()) == false;
                if (audioService.isStopped() || (audioService.isPaused() && selectionChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean selectionChanged = playlist.matches(audioService.getPlaylist()) == false;
                if (audioService.isStopped() || (audioService.isPaused() && selectionChanged)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onStart() {
        // Binding and receiver registration are each guarded so a repeated onStart does not bind
        // or register twice; onStop undoes all of them.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The playback service is bound with its START action and player type 0; the cache
            // service is bound in the same step and shares the same guard flags.
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The service receiver hears state, text, position, track and error broadcasts, but
            // AudioServiceReceiver ignores all of them unless the service is playing this screen's
            // playlist.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results come back to this receiver; its action names must match those
        // the manager sends.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio76165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio76165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio76165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio76165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio76165.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once; if the service is not bound yet, the disabled "no track"
        // state is shown until onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on the way out unless the manager is already saving or
        // expanding, in which case that run will write the file itself.
        if (playlistExpandable && !Audio76165_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The views are cleared so setTrackTitle and updateSeekBar look them up again after the
        // next start.
        titleView = null;
        seekBar = null;

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind whenever a bind was requested, even if the connection has not completed yet or
        // has dropped, since the binding stays registered until it is unbound.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            // Both services were bound together in onStart under the same flags, so both are
            // unbound here.
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Removes any refresh spinner; a new one appears only when a later expansion asks for it.
        hideRefreshAction();
    }

    /**
     * Stops the pause blinking and leaves the current-time label visible; it does nothing when
     * either the blinker or the label is missing.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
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

    // True if the given stream address differs from the last one that returned bad data.
    private boolean hasNewHtml(String html) {
        // A null address counts as not new. For example, when lastBadHtml is "s1", "s1" returns
        // false and "s2" returns true.
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist matches
     * it; most control paths use this to decide between commanding the service and changing only
     * the local selection.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; Enum.valueOf throws IllegalArgumentException
     * if the stored name is not a ShuffleMode constant. The result is null only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    /**
     * Stored preference first; only when that yields null does it fall back to the playlist's
     * mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = loadPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Same pattern as loadPlaylistMode: the stored name, defaulting to OFF, is parsed back into a
     * RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Stored repeat mode first, then the playlist's, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    private void savePlaylist() {
        // The manager saves whatever it holds as its current playlist, so this activity's list is
        // installed there before the SAVE command starts.
        Intent broadcastIntent = new Intent("com.obvavik.shelat.Audio76165.PlaylistManager.action.SAVE", null, this, Audio76165_PlaylistManager.class);
        broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio76165_playlist.json");
        Audio76165_PlaylistManager.setCurrentPlaylist(playlist);
        startService(broadcastIntent);
    }

    private void restoreScrollPosition() {
        // Scrolls to the row stored by saveScrollAndState, or to row 0 when nothing is saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Builds the track part from the title plus a parenthesised list of whichever of album, artist
     * and year are non-empty, then appends the URI when the item has one. For title "T", album
     * "A", no artist and year "Y" the track part is "T (A, Y)". Without a title only the URI is
     * used. The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String text = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String album = audioItem.album;
                String band = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasBand = band != null && band.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasBand || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasBand) {
                            trackName += ", ";
                            trackName += band;
                        }
                        if (hasYear) {
                            trackName += ", ";
                            trackName += year;
                        }
                    } else if (hasBand) {
                        trackName += band;
                        if (hasYear) {
                            trackName += ", ";
                            trackName += year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                text = trackName;
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles the return from the system write-settings screen: if writing is now allowed and
        // an action is pending, it moves on to the storage permission step; otherwise the pending
        // action is dropped.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionMode != -1) {
                        ensureStoragePermission(pendingPermissionRequest, pendingPermissionMode);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionMode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted result runs the pending ringtone, notification or alarm action for the stored
        // row; unknown request codes go to the superclass. In every case the pending fields are
        // cleared afterwards.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionMode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionMode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionMode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionMode = -1;
    }

    /**
     * The override has an empty body and does not call the superclass, so nothing runs when the
     * user leaves via Home.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio76165_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent screen can be navigated to is decided by the shared static ParentChecker
     * with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A single checker shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker
            = new AndromoActivity.ParentChecker();

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and a cancel clear the flag, so a later
                                // recreation does not reopen the dialog.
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
                break;

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling aborts the running fetch and removes the dialog so the next
                // showDialog(3) creates a fresh one; when no task is running the cancel leaves the
                // fields untouched.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each metadata section (artist, album, year, stream details, description)
        // shows its heading, divider line and text only when its value is non-empty, and hides all
        // three otherwise. A missing title is replaced by the "no title" string.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Content is filled only while showingTrackInfo is set and the view exists; a
                // stale managed dialog reopened otherwise keeps its old contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the newly set
                            // description has been laid out; scrolling earlier would be clamped to
                            // the old content height.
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
                }
                break;

            case 3:
                // Dialog 3 starts the fetch for pendingItem, and the branch depends on the item
                // type. Live streams use StreamInfoTask2, unless the URI is the last one known to
                // return nothing, in which case empty info is shown at once. Assets use
                // AssetInfoTask, and other URIs use StreamInfoTask.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(final TrackInfo2 trackInfo) {
                                    // The URI is remembered as "bad" only when the result is the
                                    // TrackInfo2.empty() sentinel (compared by reference); real
                                    // info leaves htmlData null.
                                    final String htmlData = (trackInfo == TrackInfo2.empty()) ? audioItem.uri : null;
                                    // Clearing these right away means a state save from now on no
                                    // longer records a pending fetch, so a recreated activity will
                                    // not restart it.
                                    infoTask = null;
                                    pendingItem = null;
                                    // UI work is posted through the handler created with the
                                    // activity, so dialog changes run on that thread whatever
                                    // thread delivers the download callback.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                if (htmlData != null && htmlData.length() > 0) {
                                                    lastBadHtml = htmlData;
                                                }
                                                showTrackInfo(audioItem, trackInfo);
                                            }
                                        });
                                    }
                                }
                            };
                            infoTask = new StreamInfoTask2(listener);
                            infoTask.execute(new String[] {audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        // File and asset info arrives as a TrackInfo. The dialog is first shown
                        // with empty stream info; then artist, album and year from the result are
                        // filled in and dialog 2 is rebuilt with them.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                            if (info != null) {
                                                // After showTrackInfo's runnable, which blanks these fields.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        trackInfoArtist = info.artist;
                                                        trackInfoAlbum = info.album;
                                                        trackInfoYear = info.year;
                                                        removeDialog(2);
                                                        showDialog(2);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are relative to the playlist's folder when one is set. For
                        // folder "music" and URI "a.mp3" the opened path is "music/a.mp3"; with a
                        // null or empty folder the URI is used as is.
                        if (audioItem.isAsset()) {
                            infoTask = new AssetInfoTask(listener);
                            try {
                                String address = audioItem.uri;
                                String assets = playlist != null ? playlist.folder : null;
                                if (assets != null && !"".equals(assets)) {
                                    address = assets + "/" + address;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(address);
                                infoTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task is dropped and the
                                // dialog falls back to the item's own title and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            if (audioItem != null) {
                                                showTrackInfo(audioItem, TrackInfo2.empty());
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            infoTask = new StreamInfoTask(listener);
                            infoTask.execute(new String[] {audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item (for example a dialog reshown after its fetch
                    // finished) the progress dialog is removed and a toast reports that no info is
                    // available.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio76165.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state at once, then on the handler thread builds the dialog texts and shows
     * dialog 2. Empty or null info yields just the item title; real info yields the title, a blank
     * line and the song title, plus a block of stream lines (online when status is non-zero,
     * listener counts, peak, maximum, bitrate). Artist, album and year are reset to empty and the
     * scroll is reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackMetadata;
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackMetadata = "";
                    } else {
                        // The platform line separator joins the title and metadata lines, so two
                        // of them leave one blank line before the song title.
                        String newline = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackMetadata = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = trackMetadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        blinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio76165.this, audioService.getClass());
                    // The play command carries the track index and player type 0 as extras; the
                    // service reads the track from the playlist set just above.
                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio76165");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(), null, Audio76165.this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio76165.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, Audio76165.this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio76165.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and shows a short
                // toast with the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Once the cache service is connected, it is switched to the shared "audio_cache.dat" store
     * and asked to merge and delete this screen's "Audio76165_cache.dat"; a disconnect only clears
     * the bound flag and the metadata task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio76165_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            metadataTask = null;
        }
    };

    /**
     * Callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Stores the service, refreshes the controls and starts the pause blinker if the service
        // is paused on this playlist. It then syncs playlists, runs any pending auto-play, and
        // finally redraws the shuffle and repeat icons from the stored modes.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Sync the activity's playlist with the one held by the service.
            if (playlist != null && audioService != null) {
                // If the service holds a non-empty playlist that matches this one, the service's
                // instance is adopted, so both share one current index and state, and the adapter
                // is pointed at it. If the service holds nothing, it receives this playlist. A
                // non-matching non-empty service playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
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
                // Auto-play waits for this point because playTrack needs the bound service; an
                // explicit track index takes priority over the play-first-track request.
                if (autoPlayTrack >= 0) {
                    // Start playback of the specified track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start playing the first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible to flag a paused track;
     * blinkState carries the phase between ticks, and resetBlink stops it with the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Lower-cases the fixed "Audio" type and appends "_event", which gives "audio_event".
     */
    private static String buildEventKey() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // Rows with an item get its title as the header plus a track-info entry; rows
                // whose item is null get a generic header and no info entry.
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(GROUP_CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(GROUP_CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id carries the row position; -1 marks an entry that did not come from this
        // list, so it goes straight to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm entries share one flow. If system settings are
            // writable, the storage permission is checked next; otherwise the user is sent to
            // grant write-settings first, and onActivityResult resumes the flow with the same
            // request code and row.
            case GROUP_CONTEXT_MENU_RINGTONE:
                handled = true;
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                    }
                }
                break;

            case GROUP_CONTEXT_MENU_NOTIFICATION:
                handled = true;
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                    }
                }
                break;

            case GROUP_CONTEXT_MENU_ALARM:
                handled = true;
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(ALARM_SOUND_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST, position);
                    }
                }
                break;

            // Shares the selected row's text from buildNowPlayingText, falling back to the app
            // name when it is empty; a missing playlist or item shows an error toast instead.
            case GROUP_CONTEXT_MENU_SHARE: {
                handled = true;
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(Audio76165.this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio76165.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio76165.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Setting pendingItem before showDialog(3) matters, because onPrepareDialog reads it
            // to start the fetch.
            case GROUP_TRACK_INFO:
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Only downloadable, non-live items are cached. The play command is wrapped in a
            // PendingIntent that the cache service fires once the download completes. It carries
            // the playlist id, the manager's action prefix, the title, and a second PendingIntent
            // that reloads the saved playlist. Fresh IdGenerator request codes keep these
            // PendingIntents apart, since the platform treats equal intents with the same request
            // code as one PendingIntent even if their extras differ.
            case GROUP_CACHE_AND_PLAY:
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, Audio76165.this, AudioService.class);
                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio76165_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio76165_PlaylistManager.createLoadIntent(this, "Audio76165_playlist.json");
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested by starting the service with the DOWNLOAD
                            // action and the auto-play intent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent broadcastIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                        Audio76165.this.getApplicationContext(),
                                        AudioCacheService.class);
                                broadcastIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                broadcastIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                broadcastIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(broadcastIntent);
                            }
                            buildEventKey();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio76165");
                        } else {
                            Toast.makeText(Audio76165.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain caching: same eligibility rules as above, but nothing is played afterwards.
            case GROUP_CACHE:
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent broadcastIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                    Audio76165.this.getApplicationContext(),
                                    AudioCacheService.class);
                            broadcastIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            broadcastIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(broadcastIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; without it the entry does nothing.
            case GROUP_CANCEL_DOWNLOAD:
                handled = true;
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play and resume both restart the row through playTrack and log a play event.
            case GROUP_PLAY:
            case GROUP_RESUME:
                handled = true;
                playTrack(position);
                buildEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio76165");
                break;

            // Deletes the cached copy, either directly through the bound service or through a
            // DELETE start command.
            case GROUP_DELETE:
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent broadcastIntent;
                        if (audioCacheService == null) {
                            broadcastIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
                                    Audio76165.this.getApplicationContext(),
                                    AudioCacheService.class);
                            broadcastIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            startService(broadcastIntent);
                        } else {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Pause and stop only act when the row is the current track of the playlist the
            // service is playing; for any other row they do nothing.
            case GROUP_PAUSE:
                handled = true;
                if (audioService != null && playlist != null) {
                    boolean isPlayingCurrentPlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
                    if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;

            case GROUP_STOP:
                handled = true;
                if (audioService != null && playlist != null) {
                    boolean isPlayingCurrentPlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
                    if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;

            // For the current track of the playing list, the service seeks to 0 and the cached
            // progress is zeroed; for any other row only the cached progress is zeroed, which
            // needs the bound cache service. Rows are redrawn only when something was reset.
            case GROUP_RESET_PROGRESS:
                handled = true;
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    boolean isPlayingCurrentPlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
                    if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Makes trackIndex the playlist's current index, then takes the item from the adapter; with no
     * adapter or no item at that index nothing plays. With a service it hands over the playlist
     * and sends a play command for the index; without one nothing is started.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio76165.this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // The title view is looked up again on the next update, so the new track's text is
            // written to a fresh reference.
            titleView = null;
            // If the binding has dropped, the play intent itself is used to bind again; the
            // controls then refresh in onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventKey();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Audio", "Play", "Audio76165");
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only while the service both plays and holds this playlist; exactly one of
        // the two buttons is visible after each call.
        showPause = showPause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the field. The bar is
        // enabled only while the service plays this playlist. With a track, the duration becomes
        // the maximum and a position of -1 shows as 0:00; for example, a 185000 ms duration gives
        // max 185000 and the formatted total time. Otherwise the bar, labels, title and blinker
        // are reset to the "no track" state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService != null && audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no title view is cached, no
                    // status is known, or the status is still the no-track label, so an error or
                    // status text shown earlier is not overwritten.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int totalDuration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (totalDuration != -1) {
                        totalTime = TimeFormatter.format(totalDuration);
                    }
                    setTotalTimeText(totalTime);

                    if (audioService != null && audioService.isPlaying()) {
                        // Starts the one-second polling loop in progressRunnable, which keeps
                        // rescheduling itself only while the service is playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service still plays this
                        // playlist; the time label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Caches the current-time label on first use; the blinker and resetBlink act on this same
     * reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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

    /**
     * Shuffle on keeps the current drawable tinted with accentColor; off, and any other mode,
     * resets the shuffle drawable tinted with tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable in tintColor, ONE_TRACK uses the repeat-one drawable in
     * accentColor, and ALL_TRACKS uses the plain drawable in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores it under
     * REPEAT_MODE, and shows the message when it is non-empty; the menu passes null, so menu
     * changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local list. The service's list is reshuffled too, unless
     * hasSameOrder reports that it already has the local list's order; with no local list it is
     * always reshuffled. The mode is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast instance, so quick repeated taps replace the message instead of queueing
     * several toasts.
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
     * The same click listener handles both buttons, so callers switch on the button id;
     * back-button dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Checks in order that external storage is mounted, that the playlist exists, that the index
     * is valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony. The work itself is done by SetRingtoneService, which gets the item, the playlist
     * folder and the ringtone type.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(type);
                        Toast.makeText(Audio76165.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio76165.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio76165.this, SetRingtoneService.class);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio76165.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio76165.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(type);
            Toast.makeText(Audio76165.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers may pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Records the pending action first so the asynchronous answers can resume it. Without the
     * storage permission it either shows a rationale dialog whose OK starts the request, or
     * requests directly; the answer arrives in onRequestPermissionsResult. With the permission
     * already granted, the ringtone action runs at once and the pending fields are cleared.
     */
    private void ensureStoragePermission(int permission, int mode) {
        pendingPermissionRequest = permission;
        pendingPermissionMode = mode;
        if (ContextCompat.checkSelfPermission(Audio76165.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio76165.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio76165.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionMode = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionMode = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio76165.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permission);
            }
        } else {
            switch (permission) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtone(mode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setRingtone(mode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION_REQUEST:
                    setRingtone(mode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionMode = -1;
        }
    }

    /**
     * Before Android M there is no separate write-settings grant, so this is true there; from M on
     * it reflects Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(int permission, int mode) {
        // Stores the pending action, then a confirmation dialog leads to the system write-settings
        // screen for this package; the return arrives in onActivityResult as
        // WRITE_SETTINGS_REQUEST, and cancelling clears the pending action.
        pendingPermissionRequest = permission;
        pendingPermissionMode = mode;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionMode = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionMode = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener);
    }

    // True if the cached copy of the given file exists on disk.
    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // service maps the name to a path and the file is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the current track when the service holds the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, the new one is simply handed over. When the service's
        // list differs from the current local list and does not match the new one, the service
        // keeps its own list. Otherwise the service's current item is located in the new list,
        // first by item and then by URI, and that index is applied if valid; the service's
        // playback state is then copied in before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            index = newPlaylist.indexOf(playerItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Context-menu group ids that select the action; the item id carries the row position instead.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_AND_PLAY = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_PROGRESS = 18;
    private static final int GROUP_DELETE = 19;
    private static final int GROUP_CONTEXT_MENU_RINGTONE = 1;
    private static final int GROUP_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int GROUP_CONTEXT_MENU_ALARM = 3;
    private static final int GROUP_CONTEXT_MENU_SHARE = 4;

    /**
     * These double as Android permission request codes and as the values stored in
     * pendingPermissionRequest, so onRequestPermissionsResult and ensureStoragePermission share
     * them.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * These flags decide which context-menu entries are added and whether their actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;

    /**
     * Background reconciliation of each playlist row's cache record with what is on disk and what
     * the service is doing; it returns whether anything changed so onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The owning activity, read for its playlist and services; it must be assigned before
         * execute.
         */
        Audio76165 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cached files count as present only when isWifi returns true, and queued
                // downloads start only when isOnline returns true.
                boolean allowCache = NetworkState.isWifi();
                boolean allowDownload = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean same = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays a different list, the empty item is used, so no row
                    // is treated as current.
                    AudioItem audioItem = same
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every row so cancel(true) from onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String filename = listItem.uri;
                            boolean isCurrentItem = listItem.isSameTrack(audioItem);
                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // Pinned entries are marked not downloaded when the file is
                                // unavailable. Unpinned DOWNLOADED entries are confirmed when the
                                // file is there, or reset to NONE when it is not.
                                if (cacheItem.pinned) {
                                    if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts its download when online, but only for
                                // downloadable, non-live items.
                                if (allowDownload &&
                                        (state == CacheItem.CacheState.QUEUED)) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(listItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!same || !isCurrentItem)) {
                                    activity.audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and unchanged when it is
                            // stopped.
                            if (same && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the disk check runs; playing and
                    // queued states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String filename = listItem.uri;
                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                boolean fileCached = false;
                                if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    fileCached = true;
                                }
                                if (cacheItem.pinned) {
                                    if (!fileCached) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!fileCached) {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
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

    /**
     * Devices where the telephony manager is missing are treated as having telephony; only an
     * explicit PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only and every other state return false.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Removes the spinner view and any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reacts to playback broadcasts only while the service is playing this screen's playlist, so
     * broadcasts from other screens' playlists leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only react to events for this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is parsed with valueOf, so it must be the name of an
                // AudioService.PlaybackState constant; a null extra throws.
                String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, clears blinking and resets the position to
                    // 0:00 before the track starts; Playing refreshes everything through
                    // updateSeekBar; Paused starts the blinker.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the bar and time and blanks the title, unless the title
                    // already shows the no-track label. Every state change then redraws the rows.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar maximum and defaults to
                // 0 when missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title shows the no-track label. A non-empty title that arrives after
                // the service has stopped is blanked, unless the label is already showing.
                String title = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Whether the service's list matched the old local playlist is decided before the new
            // list replaces it; a bound service with no list counts as matching. The stored modes
            // are applied to the new list, which is then synced with the service, shown and saved
            // again, and handed to the service when it matched before.
            if ("com.obvavik.shelat.Audio76165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean servicePlaylistSameAsPrevious = true;

                if (audioService == null) {
                    servicePlaylistSameAsPrevious = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !audioService.getPlaylist().matches(playlist)) {
                        servicePlaylistSameAsPrevious = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio76165_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    boolean isPlaying = false;
                    if (servicePlaylistSameAsPrevious) {
                        isPlaying = true;
                    }
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The seek bar and blinker are refreshed because the service may now hold the
                    // adopted list and be playing or paused on it.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio76165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expansion instead.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio76165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, but the list is not saved again here (the
                // expansion already saved it) and the seek bar is not refreshed; the refresh
                // spinner is always removed.
                boolean servicePlaylistSameAsPrevious = true;
                if (audioService == null) {
                    servicePlaylistSameAsPrevious = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !audioService.getPlaylist().matches(playlist)) {
                        servicePlaylistSameAsPrevious = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio76165_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    boolean isPlaying = false;
                    if (servicePlaylistSameAsPrevious) {
                        isPlaying = true;
                    }
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.obvavik.shelat.Audio76165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shelat.Audio76165.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, removing the spinner; the status is
                // parsed with valueOf and must name a PlaylistStatus constant.
                String errorStatus = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Polls the service's position once a second while it is playing, updating the bar and the
     * time label, and reschedules itself only while the service is bound, the seek bar exists and
     * playback continues.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                String currentTime;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(currentPosition);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);

                if (audioService != null && audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Created while the activity is being constructed, so posted runnables run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility phase for the blinker: true means the next tick shows the label.
     */
    private boolean blinkState = false;
}
