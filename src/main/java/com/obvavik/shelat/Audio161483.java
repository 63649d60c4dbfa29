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

public class Audio161483 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The three receivers are created and registered in onStart only while their field is null,
     * and onStop unregisters them and sets the fields back to null, so a non-null field means the
     * receiver is currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown by the adapter and handed to the audio service; it is replaced as a whole by
     * playlist manager broadcasts or by the service's own copy when the two match, and it stays
     * null for an expandable list until a load or expand finishes, so most methods test it first.
     */
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle; it is saved as "StatusText" and compared with the
     * no_track string to decide whether playback updates may overwrite or blank the title.
     */
    private String statusText;
    /**
     * These flags gate both adding the matching context menu entries and acting on a selected
     * entry, so clearing one removes the entry and also ignores any selection already in that
     * group.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    /**
     * Uri of the last live stream whose status page download reported an error; while a stream's
     * uri equals this value, the info dialog skips the download and shows only the basic fields.
     * Saved and restored as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; set before showDialog(3), read when dialog 3 is prepared,
     * and cleared when the fetch finishes, fails or is cancelled. It is saved as a parcelable so a
     * fetch that was in progress can be resumed after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so cancelling the progress dialog or destroying the activity can
     * cancel it; set to null by every finish path.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info dialog should be visible; both dialog buttons and cancel reset it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * When true, refreshAdapter and the service connection start track 0 if the service is idle;
     * onCreate sets it false and both paths clear it after use.
     */
    private boolean startAtFirstTrack;
    /**
     * Refresh item of the options menu, or null when the menu is not built yet or the item was
     * removed; showRefreshItem uses startProgressWhenReady to defer the spinner in the null case.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager broadcastManager;
    private boolean shareMenuEnabled = true;
    private boolean showShareItem = true;
    private static boolean ready = true;
    private int toolbarColor;
    private boolean playlistExpandable;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppUtils, and the share actions use
     * it for the fallback text.
     */
    int appNameResId = -1;
    /**
     * Sound action (1 ringtone, 2 notification, 3 alarm) and track index kept across the
     * permission dialogs, the system permission request and the settings screen; -1 in either
     * means nothing pending. Both are saved in the instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so quick repeated toggles replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Tint for controls in their on state; inactiveColor tints shuffle and repeat when off. Both
     * are recomputed by applyToolbarTheme, which onCreate calls with -1 and onToolbarSwatchReady
     * calls again with the swatch text color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /** Scroll position of the track info dialog. */
    int trackInfoScrollY;

    /** Track info dialog */
    String trackInfoTitle;
    /**
     * Each track info string is shown by dialog 2 when non-empty; when null or empty its heading,
     * rule line and text view are all hidden. All of them are written to and read back from the
     * saved instance state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. It stays null until dialog 2 has been created
     * once.
     */
    private View trackInfoView;

    /**
     * Phase of the blink animation; the blink runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; fetch callbacks go through it
     * before touching dialogs or fields read by the UI.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Set by the service connections from the binder's service reference; audioService is cleared
     * again in onDestroy, and most playback code checks it for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private MetadataTask loadTask;
    /**
     * serviceBinding is true from bindService until onStop, serviceBound from onServiceConnected
     * until disconnect or onStop; onStart checks both so a bind already in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh launch; refreshAdapter or
     * the service connection plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved in
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was requested while the menu item did not exist yet, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean startProgressWhenReady;
    private int displayRotation = -1;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio161483_activity_title);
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
     * Builds "audio_event" from the lower-cased type name; callers in this class discard the
     * result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Computes activeColor and inactiveColor and tints the control bar. A value of -1 means no
     * swatch color: activeColor then comes from the primary text color of the toolbar theme, if
     * that attribute resolves; otherwise the given color is used as is. inactiveColor starts equal
     * to activeColor and is replaced by the theme's secondary text color derived from it when the
     * theme resolves. Play, pause, previous, next and the time and title texts take activeColor;
     * shuffle and repeat start with inactiveColor until their update methods run. Every view is
     * optional, so missing ids are skipped.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeColor = toolbarColor;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }

        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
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
     * A swatch color of -1 means none was found: the control bar background is left as it is, but
     * the text color is still passed on to applyToolbarTheme, where -1 triggers the theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The superclass sets the content view, so the stub, buttons and recycler below can be
        // found only after this call.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio161483_activity_title);

        // The control bar must be inflated from its stub before the buttons are looked up below;
        // -1 is View.NO_ID, so the inflated view keeps the id given in its own layout. If
        // inflation gives nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
        // later; the other controls only need this activity as click listener.
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler is assumed present here; every row uses a fixed layout, so setHasFixedSize
        // lets it skip relayout when the adapter contents change.
        this.trackList = (RecyclerView)findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }

        // Tracks whether the saved state had a track info dialog on screen or a fetch in progress;
        // either one forces a fresh playlist load further down.
        boolean restoredStateHadVisibleDialog = false;
        if (savedInstanceState != null) {
            // Keys must stay equal to the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html" and "GettingTrackInfo".
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            restoredStateHadVisibleDialog = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means the progress dialog was up when the state was saved, so
            // it counts as a visible dialog.
            if (this.pendingItem != null) {
                restoredStateHadVisibleDialog = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title text at once avoids a flash of the default title before the
            // service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Read only on a fresh launch, so a rotation does not replay the autoplay request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startAtFirstTrack = false;

        // Load and set up playlist.
        boolean playlistIsLoadingOrExpanding =
                Audio161483_PlaylistManager.isLoadingOrExpanding(this);
        // When the playlist manager is idle, an expandable list is loaded through the manager, and
        // any other list is built synchronously from the resource arrays and shown at once. When
        // the manager is already busy, its broadcast delivers the playlist later.
        if (!playlistIsLoadingOrExpanding) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio161483_track_types, R.array.Audio161483_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Cache age limit passed to the manager: 0 forces a fresh load when a dialog was
                // showing, otherwise one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved
                // playlist younger than that can be reused.
                long maxAgeMillis =
                        (this.showingTrackInfo ||
                                restoredStateHadVisibleDialog)
                            ? 0
                            : 24 * 60 * 60 * 1000;
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // The id "Audio161483/playlist_104" is what Playlist.matches compares elsewhere;
                // startPlaylistExpand uses the same id, so both paths produce lists the service
                // treats as the same playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio161483/playlist_104";
                Playlist.PlaylistBuilder trackBuilder =
                        builder.fromResources(
                                this, R.array.Audio161483_track_files,
                                R.array.Audio161483_track_titles,
                                R.array.Audio161483_track_descriptions,
                                R.array.Audio161483_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the resolve methods, where stored preferences take precedence
                // over anything else.
                trackBuilder.shuffleMode = this.resolveShuffleMode();
                trackBuilder.repeatMode = this.resolveRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();

                this.playlist = trackBuilder.build();

                this.refreshAdapter();
            }
        }
        else {
            // On a fresh launch with the manager busy, the flags are computed here; after
            // recreation they were already restored from the bundle.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio161483_track_types, R.array.Audio161483_track_files);
            }

            // An expansion in progress shows the refresh spinner, or defers it until the menu
            // exists.
            if (Audio161483_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // Make the volume controls adjust the music volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdContainer);

        // The current rotation is recorded once when the activity is created.
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived colors; onToolbarSwatchReady may repaint later with swatch
        // colors.
        this.applyToolbarTheme(-1);
    }

    /**
     * Builds the share text for one item. With a non-empty title, any present artist, album and
     * year are added in parentheses, joined by ", ", and the uri follows when hasUrl is true:
     * title "Song", artist "Artist", no album, year "Y" and no url give "Song (Artist, Y)". With
     * an empty title only the uri is used. The result is wrapped in the listening_to format
     * string, so a null item still gives that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artistName = item.artist;
                String albumTitle = item.album;
                String year = item.year;
                boolean artistPresent = artistName != null && artistName.length() > 0;
                boolean albumPresent = albumTitle != null && albumTitle.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;

                // The parenthesis is opened only when at least one part is present, so a bare
                // title gets no "()" suffix.
                if (artistPresent || albumPresent || yearPresent) {
                    itemTitle += " (";
                    if (artistPresent) {
                        itemTitle += artistName;
                        if (albumPresent) {
                            itemTitle += ", " + albumTitle;
                        }
                        if (yearPresent) {
                            itemTitle += ", " + year;
                        }
                    } else if (albumPresent) {
                        itemTitle += albumTitle;
                        if (yearPresent) {
                            itemTitle += ", " + year;
                        }
                    } else if (yearPresent) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                // A space separates the uri from earlier text; itemTitle here is never empty
                // because the title was non-empty.
                if (item.hasUrl()) {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";
                    itemTitle += item.uri;
                }
            }
            else {
                // Without a title the uri is used alone, or nothing when the uri is also empty.
                itemTitle = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, itemTitle);
    }

    /**
     * Creates the two managed dialogs: id 2 is the track info dialog built around trackInfoView,
     * id 3 the indeterminate progress dialog shown while info is fetched. Contents are filled in
     * onPrepareDialog, which runs on every showDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case 2:
                this.trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info,
                                null);

                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag on OK and on cancel keeps
                                        // onSaveInstanceState from recording a dialog the user
                                        // already closed.
                                        Audio161483.this.showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        Audio161483.this.showingTrackInfo = false;
                                    }
                                })
                                .create();

                break;

            case 3:
                dialog = new ProgressDialog(this);

                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the item, and
                // removeDialog discards the managed dialog so a later showDialog(3) starts clean.
                // This happens only while a fetch is recorded.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (Audio161483.this.infoTask != null) {
                                    Audio161483.this.infoTask.cancel(true);
                                    Audio161483.this.infoTask = null;
                                    Audio161483.this.pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The fields are filled only while the dialog is meant to be visible and its view
                // exists; otherwise the dialog keeps its earlier contents.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView trackTitleField = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleField != null) {
                        trackTitleField.setText(
                                (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                                    ? this.trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream status and description share one pattern: with a
                    // non-empty value the heading, rule line and text are shown and the text set;
                    // with a null or empty value all three are hidden so no empty section remains.
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistField = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistField != null) {
                            artistField.setText(this.trackInfoArtist);
                            artistField.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistField != null) {
                            artistField.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumField = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumField != null) {
                            albumField.setText(this.trackInfoAlbum);
                            albumField.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumField != null) {
                            albumField.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearField = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearField != null) {
                            yearField.setText(this.trackInfoYear);
                            yearField.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearField != null) {
                            yearField.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastField = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastField != null) {
                            shoutcastField.setText(this.trackInfoShoutcast);
                            shoutcastField.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastField != null) {
                            shoutcastField.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionField = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionField != null) {
                            descriptionField.setText(this.trackInfoDescription);
                            descriptionField.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; scrolling before layout would be clamped to the old content
                            // height. Only the description branch restores the offset.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio161483.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionField != null) {
                            descriptionField.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The item is captured in a final local so the callbacks still see it after
                // pendingItem is cleared.
                final AudioItem item = this.pendingItem;

                if (item != null) {
                    // Live streams get their server status page through StreamInfoTask2, and other
                    // items get tag data through AssetInfoTask for bundled assets or
                    // StreamInfoTask otherwise. All paths end in showDialog(2), either directly or
                    // through showTrackInfoDialog.
                    if (item.type.isLiveStream()) {
                        // A stream whose status page already failed under the same uri skips the
                        // download and gets TrackInfo2.empty(), which showTrackInfoDialog treats
                        // like no data.
                        if (this.isNewBadHtml(item.uri)) {
                            // Query the stream server for its status page.
                            this.pendingItem = item;
                            Downloader.DownloadListener cb =
                                    new Downloader.DownloadListener() {
                                        @Override
                                        public void onDownloaded(TrackInfo2 info) {
                                            Audio161483.this.showTrackInfoDialog(item, info);
                                        }

                                        @Override
                                        public void onError(String url, int code) {
                                            // Recording the failing uri makes the next info
                                            // request for this stream skip the download.
                                            Audio161483.this.lastBadHtml = item.uri;
                                            Audio161483.this.showTrackInfoDialog(item, null);
                                        }
                                    };
                            StreamInfoTask2 task = new StreamInfoTask2(cb);
                            this.infoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                        else {
                            // The stream's status page failed before; show the basic info right away.
                            this.showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        this.pendingItem = item;
                        TrackInfoCallback cb =
                                new TrackInfoCallback() {
                                    @Override
                                    public void onTrackInfo(final TrackInfo info) {
                                        // A null result is handled like a failure, which still
                                        // shows the basic item fields.
                                        if (info == null) {
                                            onTrackInfoFailed();
                                            return;
                                        }
                                        final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                                        // The task fields are cleared on the callback's thread,
                                        // but the dialog swap and field writes are posted to the
                                        // UI thread through uiHandler.
                                        Audio161483.this.infoTask = null;
                                        Audio161483.this.pendingItem = null;
                                        if (uiHandler != null) {
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Audio161483.this.removeDialog(3);
                                                    // The tag title wins; an empty or missing one falls
                                                    // back to the playlist item's title. The description
                                                    // always comes from the item and the stream status
                                                    // line is blanked for non-live items.
                                                    Audio161483.this.trackInfoTitle =
                                                            (title != null && title.length() > 0) ? title : item.title;
                                                    Audio161483.this.trackInfoArtist = artist;
                                                    Audio161483.this.trackInfoAlbum = album;
                                                    Audio161483.this.trackInfoYear = year;
                                                    Audio161483.this.trackInfoShoutcast = "";
                                                    Audio161483.this.trackInfoDescription = item.description;
                                                    Audio161483.this.trackInfoScrollY = 0;
                                                    Audio161483.this.showingTrackInfo = true;
                                                    Audio161483.this.showDialog(2);
                                                }
                                            });
                                        }
                                    }

                                    void onTrackInfoFailed() {
                                        Audio161483.this.showTrackInfoDialog(item, null);
                                    }
                                };

                        // Asset names are relative to the playlist folder: folder "music" and uri
                        // "a.mp3" open "music/a.mp3"; a null or empty folder uses the uri alone.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(cb);
                            this.infoTask = task;
                            try {
                                String assetName = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null &&
                                        ! "".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio161483.this.showingTrackInfo = true;
                                            Audio161483.this.showTrackInfoDialog(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(cb);
                            this.infoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                }
                else {
                    // Without an item there is nothing to fetch, for example when a progress
                    // dialog is restored without a saved item; the progress dialog is replaced by
                    // the info dialog with whatever fields were restored.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showDialog(2);
                                Audio161483.this.showingTrackInfo = true;
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id carries the row position,
     * which onContextItemSelected reads back as the track index. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones need a phone, so that entry also requires hasTelephony; notification and
            // alarm entries depend only on their flags.
            if (this.ringtoneMenuEnabled &&
                hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns true when the telephony service is unavailable, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the "mounted" value of Environment.MEDIA_MOUNTED; read-only and other states
     * count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system settings
     * screen. Once writing is allowed, the saved sound action resumes with the storage permission
     * step; if it is still refused, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system's "modify system settings" screen.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageAndSetSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes a context menu choice by group id, with the item id as the track index. An item id of
     * -1 has no track and goes to the superclass, as does any unknown group. Groups 1 to 3 first
     * make sure the app may write system settings; if not, they ask for it and the action resumes
     * in onActivityResult.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the index of the track in the playlist.
        int requestCode = item.getItemId();
        if (requestCode == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        // The group number is passed on as the request code, so
                        // onRequestPermissionsResult and requestStorageAndSetSound can tell which
                        // sound to set.
                        this.requestStorageAndSetSound(1, requestCode);
                    } else {
                        this.requestWriteSettingsPermission(1, requestCode);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSetSound(2, requestCode);
                    } else {
                        this.requestWriteSettingsPermission(2, requestCode);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSetSound(3, requestCode);
                    } else {
                        this.requestWriteSettingsPermission(3, requestCode);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    // Shares plain text from buildNowPlayingText; a missing playlist or item shows
                    // an error toast instead of starting a chooser.
                    Intent intent = null;
                    String error = null;
                    if ( this.playlist != null ) {
                        AudioItem audioItem = this.playlist.getItem(requestCode);
                        if (audioItem != null) {
                            String itemTitle = buildNowPlayingText(audioItem);

                            if (itemTitle.length() == 0) {
                                itemTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                        }
                        else {
                            error = getString(R.string.error_could_not_get_selected_item);
                        }
                    }
                    else {
                        error = getString(R.string.error_no_playlist);
                    }
                    if (error != null) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            // Stores the item and opens the progress dialog; its preparation in onPrepareDialog
            // starts the fetch.
            case 6:
                if ( this.playlist != null ) {
                    AudioItem infoItem = this.playlist.getItem(requestCode);
                    if (infoItem != null) {
                        this.pendingItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;

            // Download then play: a PendingIntent that starts AudioService with this track, the
            // playlist id, the manager prefix and a nested PendingIntent for reloading the saved
            // playlist is given to the cache service, which fires it once the file is cached. Live
            // streams and items that cannot be downloaded are ignored.
            case 11: {
                // Download to the cache, then play.
                if ( this.playlist != null ) {
                    AudioItem audioItem = this.playlist.getItem(requestCode);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator so the
                        // system does not hand back an earlier PendingIntent with different
                        // extras.
                        int playRequestId = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntentData =
                                new Intent(
                                        "com.obvavik.shelat.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        playIntentData.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", requestCode);
                        playIntentData.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntentData.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntentData.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio161483_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty()) {
                            playIntentData.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio161483_PlaylistManager.createLoadIntent(this,
                                "Audio161483_playlist.json");
                        playIntentData.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(
                                this,
                                playRequestId,
                                playIntentData,
                                0);
                        if (playIntent != null) {
                            // When the cache service is bound, the call goes straight to it;
                            // otherwise a DOWNLOAD intent with the autoplay extras starts the
                            // service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio161483");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only: like the download-then-play group but with autoplay false, again
            // using the bound service when available and a start intent otherwise.
            case 12: {
                // Download to the cache.
                if ( this.playlist != null ) {
                    AudioItem audioItem = this.playlist.getItem(requestCode);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            this.audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the choice does nothing but
            // still counts as handled.
            case 13: {
                if ( this.playlist != null && this.audioCacheService != null ) {
                    AudioItem audioItem = this.playlist.getItem(requestCode);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both play groups start the chosen track through playTrack and log a play event.
            case 14:
            case 15: {
                this.playTrack(requestCode);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio161483");
                break;
            }

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so a menu on another row cannot pause unrelated playback.
            // startPosition 0 and auto-resume off are set before the service intent is sent.
            case 16: {
                // Pause.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(requestCode)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    Intent pauseIntent =
                            new Intent(
                                    this.audioService.getPauseAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17: {
                // Stop.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(requestCode)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    Intent stopIntent =
                            new Intent(
                                    this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // For the current track, the service seeks to 0 and the cached progress is reset; for
            // any other row only the cached progress is reset, which needs the cache service. The
            // adapter is refreshed only when something changed.
            case 18: {
                // Rewind to the start.
                if (this.audioService != null && this.playlist != null) {
                    boolean refreshAdapter = false;
                    if (this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(requestCode)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(requestCode), 0);
                        }
                        refreshAdapter = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(requestCode), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Removes the cached copy, through the bound service when available and otherwise by
            // starting it with a DELETE intent.
            case 19: {
                // Delete from the cache.
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(requestCode);
                    if (deleteItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.obvavik.shelat.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            this.audioCacheService.deleteDownload(deleteItem.uri);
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

    /**
     * Records the pending action, then sets the sound once external storage may be written.
     * Without the permission it either explains first, when the system suggests a rationale, or
     * asks directly; the result comes back in onRequestPermissionsResult with the same request
     * code, and the method returns without setting anything. With the permission, the sound is set
     * at once and the pending state cleared.
     */
    private void requestStorageAndSetSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // pendingRequestCode is used as the permission request code,
                                    // so onRequestPermissionsResult sees 1, 2 or 3 just as with
                                    // the direct request below.
                                    ActivityCompat.requestPermissions(Audio161483.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            Audio161483.this.pendingRequestCode);
                                }
                                else {
                                    // Declining or cancelling the explanation drops the pending
                                    // action.
                                    Audio161483.this.pendingRequestCode = -1;
                                    Audio161483.this.pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio161483.this.pendingRequestCode = -1;
                                Audio161483.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Sound types: 1 ringtone, 2 notification, 4 alarm.
        switch (requestCode) {
            // The alarm action is group 3 but sound type 4, so the two numbers differ only for
            // alarms.
            case 1:
                this.setTrackAsSound(trackIndex, 1);
                break;
            case 2:
                this.setTrackAsSound(trackIndex, 2);
                break;
            case 3:
                this.setTrackAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Records the pending action and explains why settings access is needed; OK opens the system
     * screen for this package with request code 50, and Cancel or back drops the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.obvavik.shelat"));
                            Audio161483.this.startActivityForResult(intent, 50);
                        }
                        else {
                            Audio161483.this.pendingRequestCode = -1;
                            Audio161483.this.pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio161483.this.pendingRequestCode = -1;
                        Audio161483.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One click listener serves both OK and Cancel, so callers tell them apart by the which
     * argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and for ringtones a phone. Each failure shows its own toast and returns.
     * On success SetRingtoneService gets the item, the playlist folder and the sound type; its
     * result arrives as a broadcast handled by SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone; the same check lets notification and alarm sounds
                    // through on devices without a phone.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name; any other value throws
     * IllegalArgumentException, so only those three codes may reach the toasts that call it.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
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
     * Request codes 1 to 3 are the sound actions; a granted first result sets the sound for
     * pendingTrackIndex with the mapped sound type (3 becomes 4). The pending state is cleared on
     * every path, including a denial and the superclass case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
     * kept only for expandable playlists, and a spinner requested earlier starts now that the item
     * exists. The superclass is given the inflater and true to finish the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // showRefreshItem clears startProgressWhenReady once the item exists, so the deferred
            // spinner starts only once.
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdContainer);
    }

    /**
     * The blink is stopped and the info fetch cancelled so neither touches views after
     * destruction; audioService is dropped so late callbacks find no service.
     */
    @Override
    public void onDestroy() {
        blinkTask.stop();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Menu choices that are handled return true; others fall to the superclass. The shuffle cases
     * leave handled false, so those items are also passed to the superclass after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat changes need a playlist; shuffle changes do not, because setShuffleMode also
            // updates the service copy and the stored preference.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.setShuffleMode(mode, null);
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    this.setShuffleMode(mode, null);
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    this.audioService.getStopAction(),
                                    null,
                                    Audio161483.this,
                                    this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The list position is saved first so that refreshAdapter restores it when the
            // expanded list arrives.
            case R.id.refresh:
                // Save where in the list we are.
                this.saveListPosition();

                // Expand the playlist again.
                this.startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio161483");
                handled = true;
                break;
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text plus the current item's url when the service
            // has a track; otherwise the local current item. The no_track placeholder is not
            // shared, and when nothing remains the app name is used.
            case R.id.share: {
                String itemTitle = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        itemTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (itemTitle.length() > 0)
                                itemTitle += " ";
                            itemTitle += currentItem.uri;
                        }
                    }
                }
                else {
                    if (this.playlist != null) {
                        if (this.playlist.getCurrentIndex() != -1) {
                            itemTitle = buildNowPlayingText(this.playlist.getCurrentItem());
                        }
                    }
                }
                if (itemTitle.length() == 0) {
                    itemTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback index every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Checks the submenu entries that match the resolved shuffle and repeat modes, so the menu
     * follows the stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = this.resolveShuffleMode();
                int id =
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = this.resolveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                MenuItem item = sub.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable list, an expanded status triggers a new expansion and a saved status
     * reloads it with a one-day age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio161483_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers each time the screen starts;
     * onStop undoes all of it. refreshPlaybackUi runs at once with whatever service state exists,
     * and again when the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Create the audio service instance and listen to it.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.obvavik.shelat.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheBound) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register BroadcastReceiver to track playback state changes.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. Then the
     * cache sync is cancelled, both services unbound, the receivers unregistered and the cached
     * title and seek bar references dropped, so the next start looks them up again. The refresh
     * spinner is also removed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable &&
                ! Audio161483_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding also when only binding is in flight covers a bind that has not connected yet.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * Writes every field that onCreate restores, under the same keys. The info dialog's scroll
     * offset is read from its scroll view only while the dialog is showing; otherwise no offset is
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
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

            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist
     * with the current modes, sync it to the service and refresh the list; NOT_LOADED starts an
     * expansion; an ERROR with status ERROR_EXPANDING stops the spinner; SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before this.playlist is replaced: the service keeps the new list only
                // if it had no playlist or was playing the old one, so playback of another
                // screen's list is left alone.
                boolean manageServicePlaylist =
                        (Audio161483.this.audioService != null) &&
                        ((Audio161483.this.audioService.getPlaylist() == null) ||
                        Audio161483.this.audioService.getPlaylist().matches(Audio161483.this.playlist));

                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = Audio161483.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio161483.this.resolveShuffleMode();

                // The manager keeps the result in a static slot; a null result leaves the current
                // playlist unchanged.
                Playlist loadedPlaylist = Audio161483_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio161483.this.playlist = loadedPlaylist;

                    Audio161483.this.playlist.repeatMode = repeatMode;
                    Audio161483.this.playlist.shuffleMode = shuffleMode;

                    Audio161483.this.syncServicePlaylist(Audio161483.this.playlist);

                    Audio161483.this.refreshAdapter();

                    Audio161483.this.updateShuffleIndicator(Audio161483.this.resolveShuffleMode());
                    Audio161483.this.updateRepeatIndicator(Audio161483.this.resolveRepeatMode());

                    // Saving after a load refreshes the stored copy with the current modes.
                    Audio161483.this.savePlaylist();

                    if (manageServicePlaylist) {
                        Audio161483.this.audioService.setPlaylist(Audio161483.this.playlist);
                        Audio161483.this.audioService.startPosition = 0;
                    }

                    Audio161483.this.refreshPlaybackUi();

                    // A paused service restarts the blink of the time label after the list
                    // changes.
                    if (Audio161483.this.audioService != null
                            && Audio161483.this.isCurrentPlaylistActive()
                            && Audio161483.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio161483.this.blinkTask != null) {
                            Audio161483.this.blinkTask.start();
                        }
                    }
                }
            }

            else if ("com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio161483.this.startPlaylistExpand();
            }

            else if ("com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load case, but without saving, because startPlaylistExpand asked the
                // manager to save after expanding. The spinner is hidden even when no playlist
                // came back.
                boolean manageServicePlaylist =
                        (Audio161483.this.audioService != null) &&
                        ((Audio161483.this.audioService.getPlaylist() == null) ||
                        Audio161483.this.audioService.getPlaylist().matches(Audio161483.this.playlist));

                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = Audio161483.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio161483.this.resolveShuffleMode();

                Playlist loadedPlaylist = Audio161483_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio161483.this.playlist = loadedPlaylist;

                    Audio161483.this.playlist.repeatMode = repeatMode;
                    Audio161483.this.playlist.shuffleMode = shuffleMode;

                    Audio161483.this.syncServicePlaylist(Audio161483.this.playlist);

                    Audio161483.this.refreshAdapter();

                    Audio161483.this.updateShuffleIndicator(Audio161483.this.resolveShuffleMode());
                    Audio161483.this.updateRepeatIndicator(Audio161483.this.resolveRepeatMode());

                    if (manageServicePlaylist) {
                        Audio161483.this.audioService.setPlaylist(Audio161483.this.playlist);
                        Audio161483.this.audioService.startPosition = 0;
                    }
                }

                Audio161483.this.hideRefreshItem();
            }

            else if ("com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.obvavik.shelat.Audio161483.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText =
                        intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(
                            statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio161483.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and player state when it is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without a service or playlist. When the service has its own copy, the
        // current track is located in the given list and the player state copied, and the service
        // then receives the given playlist with startPosition 0.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // isEqualTo is tested against this.playlist and matches against the argument.
                // Every call in this class passes this.playlist, so both tests see one list. When
                // the contents are equal, the service keeps its own current index and only the
                // player state is copied below.
                if (! servicePlaylist.isEqualTo(this.playlist)) {
                    if (! servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Tracing: if the service copy's current index points at the service's current
                    // item, that index is reused; otherwise the item is looked up in the new list,
                    // first by item and then by uri, and -1 means not found.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist, by item or by uri.
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = playlist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new list's current
                    // index unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                playlist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Puts the progress layout into the refresh item; when the menu is not built yet it only
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            // Show the progress for the ActionBar item.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Below API 23 there is no separate settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canAsk = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canAsk = Settings.System.canWrite(this);
        }
        return canAsk;
    }

    /**
     * Updates the controls from audio service broadcasts, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while the service is playing another playlist.
            if (!Audio161483.this.isCurrentPlaylistActive()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateText =
                        intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; a missing or unknown name
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new track's text, switches to the pause button and
                    // resets the position to the start before any progress arrives.
                    case Preparing:
                        if (Audio161483.this.audioService != null) {
                            setTrackTitle(Audio161483.this.audioService.getNowPlayingText());
                        }
                        Audio161483.this.updatePlayPauseButtons(true);
                        Audio161483.this.stopBlink();
                        if (Audio161483.this.seekBar != null) {
                            Audio161483.this.seekBar.setProgress(0);
                        }
                        Audio161483.this.setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        Audio161483.this.refreshPlaybackUi();
                        Audio161483.this.updatePlayPauseButtons(true);
                        Audio161483.this.stopBlink();
                        break;

                    // Paused shows the play button and starts the blink of the current time label.
                    case Paused:
                        Audio161483.this.updatePlayPauseButtons(false);
                        if (Audio161483.this.blinkTask != null) {
                            Audio161483.this.blinkTask.start();
                        }
                        break;

                    // Stopped resets the seek bar and time and blanks the title unless it shows
                    // the no_track placeholder.
                    case Stopped:
                        if (Audio161483.this.seekBar == null) {
                            Audio161483.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (Audio161483.this.seekBar != null) {
                            Audio161483.this.seekBar.setProgress(0);
                        }
                        Audio161483.this.setCurrentTimeText( "0:00");
                        Audio161483.this.updatePlayPauseButtons(false);
                        Audio161483.this.stopBlink();
                        if (Audio161483.this.statusText != null) {
                            if (! Audio161483.this.statusText.equals(getString(R.string.no_track))) {
                                Audio161483.this.setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Refresh the adapter to update play indicators.
                RecyclerView.Adapter adapter = Audio161483.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals((action))) {
                // The seek bar is null after onStop until refreshPlaybackUi runs again, so
                // position updates then are dropped.
                if (Audio161483.this.seekBar != null) {
                    int millis = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    Audio161483.this.seekBar.setProgress(millis);
                    Audio161483.this.setCurrentTimeText(TimeFormatter.format(millis));
                }
            }

            else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals((action))) {
                // Empty text becomes the no_track placeholder. When the service is stopped,
                // non-empty text is blanked unless the title currently shows the placeholder,
                // which matches what the Stopped case did to the title.
                String nowPlayingText =
                        intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (Audio161483.this.audioService != null
                            && Audio161483.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio161483.this.statusText != null) {
                            if (!Audio161483.this.statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals((action))) {
            }

            else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when the broadcast carries one.
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Play hands this playlist to the service and starts its current index; pause and stop send
     * the service's own actions. Previous and next go through the service only while it plays this
     * playlist; otherwise they move the local current index and redraw the list. The indicators
     * toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent =
                            new Intent(
                                    this.audioService.getPlayAction(),
                                    null,
                                    Audio161483.this,
                                    this.audioService.getClass());
                    // With no playlist the index 0 is sent.
                    int trackIndex = (this.playlist != null) ?
                            this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio161483");
                }
                break;
            case R.id.pause:
                if (this.audioService != null) {
                    Intent pauseIntent =
                            new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    this.audioService.getStopAction(),
                                    null,
                                    Audio161483.this,
                                    this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (this.isCurrentPlaylistActive()) {
                    Intent previousIntent =
                            new Intent(
                                    this.audioService.getPrevAction(),
                                    null,
                                    Audio161483.this,
                                    this.audioService.getClass());
                    startService(previousIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (this.isCurrentPlaylistActive()) {
                    Intent nextIntent =
                            new Intent(
                                    this.audioService.getNextAction(),
                                    null,
                                    Audio161483.this,
                                    this.audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = this.resolveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode rmode = this.resolveRepeatMode();
                switch (rmode) {
                    case OFF:
                        rmode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(rmode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        rmode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(rmode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        rmode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(rmode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * playback state, returning true when anything changed so onPostExecute redraws the list. It
     * reads the playlist and services through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio161483 activity;

        @Override
        protected final void onPostExecute(Object v) {
            // A cancelled task skips the redraw, since onStop cancels it when the views are going
            // away.
            Boolean changed = (Boolean)v;
            if (! this.isCancelled()) {
                if (changed) {
                    if (this.activity.trackList != null) {
                        RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * With the audio service bound, every item is checked against the service's current item
         * to fix playing states; without it only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] p) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isWifi();
                boolean wifiAvailable = NetworkState.isOnline();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = (this.activity.playlist.matches(this.activity.audioService.getPlaylist()));
                    // For another playlist, AudioItem.empty() stands in as current item, so
                    // isSameTrack matches no row.
                    AudioItem currentItem = isCurrentPlaylist ?
                            this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (this.activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem =
                                        this.activity.audioCacheService.getItem(fileName);

                                // Clear the cached flag when the cached file is gone.
                                if (cacheItem.pinned) {
                                    // A pinned entry is unpinned when its cached file cannot be
                                    // confirmed; the confirmation needs the first network flag, a
                                    // non-empty cached file name and an existing file at the
                                    // service's path.
                                    boolean fileExists = networkAvailable
                                            && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(this.activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = networkAvailable
                                            && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(this.activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        this.activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        this.activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only while the second network flag is set
                                // and only for downloadable, non-live items.
                                if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            this.activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                }

                                // Stop items marked as playing that are not the current track.
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Any entry still marked playing or streaming that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        this.activity.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; NONE means neither, and then the
                            // entry is left as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState state =
                                        this.activity.audioService.isPlaying() ?
                                                (this.activity.audioService.isStreaming()) ?
                                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING
                                                : (this.activity.audioService.isPaused()) ?
                                                CacheItem.CacheState.PAUSED
                                                // Neither playing nor paused: nothing to update.
                                                : CacheItem.CacheState.NONE;

                                if (state != CacheItem.CacheState.NONE) {
                                    this.activity.audioCacheService.setState(fileName, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;

                            if (this.activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem =
                                        this.activity.audioCacheService.getItem(fileName);

                                // Clear the cached flag when the cached file is gone.
                                if (cacheItem.pinned) {
                                    boolean fileExists = networkAvailable
                                            && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(this.activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = networkAvailable
                                            && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(this.activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        this.activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        this.activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }
    }

    /**
     * True only for a non-null uri that differs from the last failing uri: with lastBadHtml "u1",
     * "u2" gives true and "u1" gives false.
     */
    private boolean isNewBadHtml(String lastBadFile) {
        return (lastBadFile != null && ! lastBadFile.equals(this.lastBadHtml));
    }

    /**
     * Sets the local current index, then asks the service to play that index once the adapter has
     * an item there. The playlist is handed to the service first so the index refers to this list.
     * If the service is not bound yet, the same intent binds it and the connection callback
     * refreshes the controls.
     */
    private void playTrack(int currentTrack) {
        if (this.playlist != null) {
            playlist.setCurrentIndex(currentTrack);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(currentTrack) : null;
        if (item != null && this.audioService != null) {

            // Pass the playlist to the service before starting it.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(
                    this.audioService.getPlayAction(),
                    null,
                    Audio161483.this,
                    this.audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", currentTrack);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.titleView = null;

            if (!Audio161483.this.serviceBound) {
                Audio161483.this.serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlaybackUi();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is younger than the given
     * age in milliseconds; the answer comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent(
                        "com.obvavik.shelat.Audio161483.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio161483_PlaylistManager.class);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio161483_playlist.json");
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a fresh expansion: an empty playlist with the shared id and current modes goes into
     * the manager's static slot, and the resource array ids tell it what to expand. The manager
     * saves the result itself and reports EXPANDED; the spinner runs until then.
     */
    private void startPlaylistExpand() {
        Intent intent =
                new Intent(
                        "com.obvavik.shelat.Audio161483.PlaylistManager.action.EXPAND",
                        null,
                        Audio161483.this.getApplicationContext(),
                        Audio161483_PlaylistManager.class);

        // Hand the playlist manager an empty playlist carrying this activity's settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio161483/playlist_104";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.resolveShuffleMode();
        builder.repeatMode = this.resolveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio161483_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio161483_track_files);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio161483_track_titles);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio161483_track_descriptions);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio161483_track_types);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio161483_playlist.json");
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        this.showRefreshItem();
    }

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards, then scrolls to the
     * saved position. With both playlist and service present it handles a pending autoplay track
     * or the first-track start, each only when the service is stopped or paused on another
     * playlist.
     */
    private void refreshAdapter() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            this.playlist,
                            R.layout.audio_list_row_audio161483);
            this.trackList.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scroll back to the saved position.
        this.restoreListIndex();

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean sameAsCurrent = this.playlist.matches(servicePlaylist);

                // A paused service on this same playlist is left as it is, so resuming stays with
                // the user.
                if (this.audioService.isStopped() ||
                                (this.audioService.isPaused() && ! sameAsCurrent)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (! this.startAtFirstTrack) {
                    return;
                }
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean sameAsCurrent = playlist.matches(servicePlaylist);

                if (this.audioService.isStopped() ||
                          (this.audioService.isPaused()
                                    && ! sameAsCurrent)) {
                    this.playTrack(0);
                }
            }
            this.startAtFirstTrack = false;
        }
    }

    /**
     * On connection the service reference is stored and the controls refreshed. If the service
     * already has a non-empty copy of this playlist, that copy replaces the local one so both
     * share index and state; if it has none, it gets the local list. Then any pending autoplay or
     * first-track start runs, and the indicators are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            Audio161483.this.refreshPlaybackUi();

            if (Audio161483.this.audioService != null
                    && Audio161483.this.isCurrentPlaylistActive()
                    && Audio161483.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio161483.this.blinkTask != null) {
                    Audio161483.this.blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service copy of another playlist is left in place; only an empty or missing
                // one is replaced.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Same playlist: use the service's copy.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Bring up a track if requested.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startAtFirstTrack = false;
                } else if (startAtFirstTrack) {
                    playTrack(0);
                    startAtFirstTrack = false;
                }
            }

            Audio161483.this.updateShuffleIndicator(Audio161483.this.resolveShuffleMode());
            Audio161483.this.updateRepeatIndicator(Audio161483.this.resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Looks up the seek bar again and, while the service plays this playlist, sets duration,
     * position, times and title from it and schedules progressUpdater once a second during
     * playback. Otherwise everything resets: the bar is disabled, times read "0:00", the title
     * shows no_track and the blink stops.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistActive()) {
                // Set up information based on the service.
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when no title view is cached yet, no text was
                    // set, or it shows the placeholder, so a custom status such as an error
                    // message stays.
                    if (this.titleView == null ||
                            this.statusText == null ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // A position of -1 from the service means unknown and shows as the start.
                    int pos = this.audioService.getPosition();
                    if (pos != -1){
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    pos = this.audioService.getDuration();
                    this.setTotalTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only while this playlist is active;
                                // the time label follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }

                                    Audio161483.this.setCurrentTimeText(TimeFormatter.format(progress));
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
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));

                Audio161483.this.stopBlink();

                // Refresh the adapter to update play indicators.
                RecyclerView.Adapter adapter = Audio161483.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent is sent, because the
     * manager reads the list from there.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.obvavik.shelat.Audio161483.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio161483_PlaylistManager.class);
        intent.putExtra(
                "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio161483_playlist.json");
        Audio161483_PlaylistManager.setCurrentPlaylist(
                this.playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other row starts playback and logs a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio161483");
    }

    /**
     * Moves the seek bar to the service position and reposts itself every 1000 ms while the
     * service plays, so it stops on its own after a pause or stop. It does nothing once the seek
     * bar reference has been dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio161483.this.audioService != null &&
                    Audio161483.this.seekBar != null) {
                int pos = Audio161483.this.audioService.getPosition();
                if (pos != -1) {
                    Audio161483.this.seekBar.setProgress(pos);
                    Audio161483.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    Audio161483.this.seekBar.setProgress(pos);
                    Audio161483.this.setCurrentTimeText("0:00");
                }
                if (Audio161483.this.audioService.isPlaying()) {
                    Audio161483.this.seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stops the blink and shows the label again, but only when the time label has already been
     * looked up.
     */
    private void stopBlink() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Blinks the current time while playback is paused. */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the label between visible and invisible; a missing label leaves
            // blinkOn unchanged.
            if (Audio161483.this.currentTimeView != null) {
                int visibility = (blinkOn) ?
                        View.VISIBLE : View.INVISIBLE;
                Audio161483.this.currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Both time setters look their view up once and then reuse it; a missing view silently ignores
     * the text.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * True only when service and playlist exist and the playlist matches the service's, which is
     * the test that gates the service-driven controls.
     */
    private boolean isCurrentPlaylistActive() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.matches(
                        this.audioService.getPlaylist());
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so later
     * comparisons and the saved state still see it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * The pause button shows only when playing is true and this playlist is active; in every other
     * case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaylist = playing && Audio161483.this.isCurrentPlaylistActive();

        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            if (isCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (isCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on the local list and on the service's copy and reshuffles when turning
     * shuffle on. The service copy is reshuffled only when its order differs from the local list
     * or there is no local list. The mode is then stored under "PLAYLIST_MODE", the indicator
     * redrawn and the toast shown when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage) {

        // Also set on existing playlists.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle =
                        (this.playlist != null) ?
                                ! servicePlaylist.hasSameOrder(this.playlist) : true;

                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use inactiveColor; SHUFFLE keeps the icon
     * and uses activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle =
                (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color = this.inactiveColor;
            switch (shuffleMode) {

                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    color = this.activeColor;
                    indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * readShuffleModePref falls back to SEQUENTIAL when the key is absent, so the playlist and
     * service values are reached only when getAppPreferences returns null.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.readShuffleModePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                }
                else {
                    // Use the default.
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator, stores it under
     * "REPEAT_MODE" and shows the toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon with inactiveColor; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color = this.inactiveColor;
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Same precedence as resolveShuffleMode: the stored preference, defaulting to OFF, then the
     * playlist, then the service.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode =
                this.readRepeatModePref();

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else {
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                }
                else {
                    // Use the default.
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Empty or null messages are skipped; the shared toast gets its new text and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Named preference file for the shuffle and repeat keys; the list position uses the activity's
     * own preferences from getPreferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.obvavik.shelat.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListIndex () {
        // Restore index of first visible item.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (Audio161483.this.layoutManager != null) {
                Audio161483.this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition () {
        // Save index of first visible item.
        if (this.layoutManager != null) {
            int firstVisibleItem =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * On connection the cache service switches to "audio_cache.dat" and then merges and deletes
     * "Audio161483_cache.dat", in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio161483_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Clears the fetch state and, on the UI thread, replaces the progress dialog with the info
     * dialog. With stream data the title gets the current song on a line after a blank line and
     * the status field lists online state, listeners, peak, maximum and bitrate; without data only
     * the item title and description are shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio161483.this.removeDialog(3);

                    // TrackInfo2.empty() is compared by identity, so only that exact object counts
                    // as no data.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio161483.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            Audio161483.this.trackInfoTitle = item.title;
                        }
                        String streamStatus = getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        Audio161483.this.trackInfoShoutcast = streamStatus;
                    } else {
                        Audio161483.this.trackInfoTitle = item.title;
                        Audio161483.this.trackInfoShoutcast = "";
                    }
                    Audio161483.this.trackInfoArtist = "";
                    Audio161483.this.trackInfoAlbum = "";
                    Audio161483.this.trackInfoYear = "";
                    Audio161483.this.trackInfoDescription = item.description;
                    Audio161483.this.trackInfoScrollY = 0;
                    Audio161483.this.showingTrackInfo = true;

                    Audio161483.this.showDialog(2);

                    Audio161483.this.isNewBadHtml(item.uri);
                }
            });
        }
    }
}
