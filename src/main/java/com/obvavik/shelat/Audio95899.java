/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls. Playback is handed to a bound AudioService, and downloads and cache records
 * are handled by a bound AudioCacheService. The playlist is built straight from resource arrays,
 * or, when it is expandable, it is loaded, expanded and saved by Audio95899_PlaylistManager
 * through start-service intents. Results come back as local broadcasts to PlaylistManagerReceiver,
 * and playback changes arrive at AudioServiceReceiver. Both services are bound and the receivers
 * registered in onStart, then released in onStop. Setting a ringtone, notification or alarm sound
 * passes through the write-settings and storage permission steps, with pendingRequestCode and
 * pendingTrackIndex carrying the request across dialogs and results.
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
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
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
 * This activity provides the user interface for playing audio files from a playlist, which are
 * played by the {@link AudioService} service.
 */
public class Audio95899 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Toolbar swatch colour stored by onToolbarSwatchReady when it is not -1, and used as the
     * background of the music controls bar.
     */
    private int swatchColor;

    /**
     * Reloads the content ad into contentAdLayout after the superclass handles its delayed ad
     * load. onCreate makes the same call, so both paths fill the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static parentChecker, which all instances of this activity share,
        // passing this activity and the key "material".
        return Audio95899.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The localized activity title is reported as the screen name for analytics; the type
        // reported below is the fixed string "Audio".
        return getString(R.string.Audio95899_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than from code, so
        // the list of parents can change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Every findViewById lookup in onCreate depends on the view ids declared in the audio_main
        // layout set here.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart, which registers all three receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio95899_activity_title);

        View musicControls;

        // The music controls come from a ViewStub. Passing NO_ID to setInflatedId leaves the
        // inflated root with the id from its own layout. If inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields. updateControls performs the same lazy
        // lookup, so either path can run first.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The RecyclerView is assumed to exist in the layout; a missing view would throw on the
        // next call.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource id as not yet resolved, so it is looked up only once per
        // instance.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean needTrackInfo;

        // Restores the state written by onSaveInstanceState; each key read here matches a key
        // written there.
        if (savedInstanceState != null) {
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A saved trackInfoItem means a track info fetch was still running, so it counts as
            // needing track info. That forces a fresh playlist load below, with an allowed age of
            // 0.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, so the bar is not blank while the service
            // connection is still pending.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These two flags let onCreateOptionsMenu restore the refresh item and its spinner
            // after recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play request is honoured only on a fresh start. When the activity is
            // recreated with saved state, it becomes -1, so a rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // When the playlist manager is not already loading, the playlist is either loaded from its
        // saved file (expandable tracks) or built in place from resources.
        if (!Audio95899_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio95899_track_types, R.array.Audio95899_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // files are expandable so the playlist is loaded from its saved state; a fresh
                // copy is required while track info is being shown
                long allowedAge = (!showingTrackInfo && !needTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(allowedAge);
            } else {
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays. It uses the same id as expandPlaylist, so both routes produce playlists
                // with the same identity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio95899/playlist_57";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio95899_track_files, R.array.Audio95899_track_titles, R.array.Audio95899_track_descriptions, R.array.Audio95899_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = currentRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                // A built playlist needs no manager round trip, so the list is shown right away.
                playlist = trackBuilder.build();
                updatePlaylistView();
            }
        } else {
            // the playlist manager is already working on this playlist (e.g., prior to a screen rotation)
            if (savedInstanceState == null) {
                // The manager is already busy, typically across a configuration change.
                // Expandability is recomputed only on a fresh start; a restored value is kept. The
                // chained assignment sets needRefresh to the same result.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio95899_track_types, R.array.Audio95899_track_files);
            }
            if (Audio95899_PlaylistManager.isExpanding(this)) {
                // The spinner is started when expansion is in progress. If the menu does not exist
                // yet, startRefreshProgress defers it through progressWhenReady.
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display d = w.getDefaultDisplay();
        if (d != null) {
            // The current display rotation is recorded in displayRotation when a default display
            // is available.
            displayRotation = d.getRotation();
        }

        // set default colors
        applyToolbarColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending sound request is saved so that a permission or settings result arriving
        // after recreation can still resume it.
        outState.putInt("PendingPermissionType", pendingTrackIndex);
        outState.putInt("PendingRequestCode", pendingRequestCode);

        // trackInfoItem is written only when set; the restore side reads null otherwise, so no
        // fetch is assumed.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog's scroll view only while the dialog is
        // showing. When it is not written, the restore side defaults to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // All track info strings are saved regardless of visibility, so onPrepareDialog can
        // rebuild the dialog contents after recreation.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText holds the last title passed to setTrackTitle, including error messages.
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        // The blinker is stopped first, so no more visibility toggles are posted to a view that is
        // being torn down.
        blinker.stop();

        // cancel(true) allows the running fetch to be interrupted. The field is cleared so no
        // other code path treats it as live.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Dropping the service reference here does not unbind; onStop already unbinds both
        // connections.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called to create the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the MenuInflater from the ActionBarActivity
        final MenuInflater inflater = getMenuInflater();

        // Use the MenuInflater to inflate the options menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareInMenu is set, share is forced into the toolbar with its icon; otherwise the
        // item is removed from the menu.
        if (shareInMenu) {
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

        // The refresh item is kept only for expandable playlists. Its reference is stored so
        // startRefreshProgress and stopRefreshProgress can swap its action view. A spinner
        // deferred earlier is started here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called when an options menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item always shows the no_current_track toast and reports the selection as
            // handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion, because the new playlist replaces
                // the adapter's data and restoreListScroll reads the saved index back.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio95899");
                handled = true;
                break;
            // Each repeat choice is handled only when a playlist exists; otherwise it falls
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Prefers the service's now-playing text. Example: with now-playing text "Song" and a
            // current item that has a URL, the text is listening_to formatted with "Song", then a
            // space, then the item's uri. The no_track placeholder is never used as a title.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text becomes listening_to formatted with the app name, so the share
                // intent always carries some text.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // These branches set handled to false, so after the mode changes the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as an intent to the service's own class using its stop action, rather
            // than as a direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items that are not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            // The view is inflated once and kept in trackInfoView, which onPrepareDialog fills.
            // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened after
            // recreation.
            case DIALOG_TRACK_INFO: {
                // The view is reloaded in onPrepareDialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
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
                break;
            }
            // The progress dialog's cancel aborts the running fetch and removes the dialog, so the
            // next showDialog builds a new one and onPrepareDialog starts a new fetch.
            case DIALOG_FETCH_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_FETCH_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
            }
            break;
            default:
                // Any other dialog id is created by the superclass.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // The contents are rebuilt from the trackInfo fields each time the dialog is shown. A
            // missing title becomes the track_has_no_title text.
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv;

                        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                        }

                        // Each optional section has a heading, a divider line and a text view. All
                        // three are shown when the value is non-empty and hidden with GONE
                        // otherwise, so empty metadata leaves no gaps.
                        View headerView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        // Album section, with the same show or hide rule as the artist section.
                        headerView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        // Year section, with the same show or hide rule.
                        headerView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        // Stream status section, filled by setStreamTrackInfo for live streams and
                        // set to "" for files.
                        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        // Description section. It also restores the scroll offset, posted so that
                        // it runs after the text has been laid out.
                        headerView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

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
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            }
            // Starts the fetch for trackInfoItem. Live streams, bundled assets and other files
            // each take a different route, but every route ends by removing this dialog and
            // showing the track info dialog, or by showing a toast.
            case DIALOG_FETCH_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Example: a first fetch of a stream fails with BAD_HTML, so lastHtml
                        // becomes its uri. The next request for the same uri skips the network and
                        // shows the item's own info through TrackInfo2.empty().
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only these two error codes remember the url. Other errors
                                    // leave lastHtml unchanged, so the next request tries again.
                                    if ((code == StreamInfoTask2.BAD_HTML) || (code == StreamInfoTask2.NO_STATUS_PAGE)) {
                                        lastHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // Metadata fields may be null when info is null. The UI update is posted
                        // to the main-thread handler, and an empty title falls back to the
                        // playlist item's title.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                final String title = (info != null) ? info.title : null;
                                final String album = (info != null) ? info.album : null;
                                final String artist = (info != null) ? info.artist : null;
                                final String year = (info != null) ? info.year : null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_FETCH_TRACK_INFO);
                                            trackInfoTask = null;
                                            trackInfoItem = null;
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            // Files have no stream status, so that section is set
                                            // to empty and hidden.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are opened by file descriptor. Example: a playlist folder
                        // "music" and uri "a.mp3" open "music/a.mp3"; an empty or null folder uses
                        // the uri as it is.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_FETCH_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Tracks that are neither live streams nor assets are read from their
                            // uri by StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to inspect, the progress dialog is removed and an error toast
                    // is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_FETCH_TRACK_INFO);
                                Toast.makeText(Audio95899.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Called to prepare the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The checked entry in the shuffle submenu is derived from the stored mode each time the
        // menu is prepared.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleModeEnum = currentShuffleMode();
                int checkedItemId;
                if (shuffleModeEnum == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                } else {
                    checkedItemId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatModeEnum = currentRepeatMode();
                // OFF is the default check, so a mode outside the three cases still checks the off
                // entry.
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatModeEnum) {

                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }
                item = submenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a context menu item is clicked.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the list position as each item's id and the action as its
        // group id; -1 means the item did not come from that menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 first need the system write-settings grant. Example: on API 23 or
            // later without it, requestWriteSettings stores the request code and position, and
            // onActivityResult resumes with setSoundWithPermission.
            case 1: // set ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RESULT_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettings(RESULT_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;

            case 2: // set notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RESULT_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(RESULT_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case 3: // set alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RESULT_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(RESULT_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
                    }
                }
                break;

            // Shares the chosen row's text, not the service's current track. An empty text falls
            // back to the app name.
            case 4: { // share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            if (text.length() == 0) {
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
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Stores the row's item, then shows the progress dialog; onPrepareDialog starts the
            // fetch for that item.
            case 6: { // track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(DIALOG_FETCH_TRACK_INFO);
                    }
                }
                break;
            }

            // Download and play: a PLAY intent for AudioService is wrapped in a PendingIntent and
            // handed to the cache service, to be fired once the download ends. Live streams and
            // items that cannot be downloaded are skipped.
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // IdGenerator supplies different request codes for the two PendingIntents,
                        // so they do not resolve to the same PendingIntent.
                        int autoplayId = IdGenerator.next();
                        String title = track.title;
                        Intent intent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                        intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio95899_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }
                        // A PendingIntent that reloads the saved playlist file is embedded, giving
                        // the service a way to load the playlist.
                        Intent serviceIntent = Audio95899_PlaylistManager.createLoadIntent(this, "Audio95899_playlist.json");
                        intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayId, intent, 0);
                        if (autoplayIntent != null) {
                            // Uses the bound cache service directly when it exists; otherwise it
                            // sends a DOWNLOAD intent carrying the same uri and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio95899");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same routing as above but without autoplay: a direct call when bound, or a DOWNLOAD
            // intent with AUTOPLAY set to false.
            case 12: { // download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
                            intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(track.uri);
                        }
                    }
                }
                break;
            }

            case 13: { // cancel download
                // Cancelling a download needs the bound cache service; with no binding, nothing
                // happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row through the same path as a list tap.
            case 14:
            case 15: { // play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio95899");
                break;
            }

            case 16: { // pause
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track. startPosition and auto-resume are reset first.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Example: if row 3 is the current track of the service's playlist, playback seeks to
            // 0 and the cached progress is reset. For a row that is not current, only the cached
            // progress is reset, which needs the cache service. Rows are then redrawn.
            case 18: { // rewind to the start
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        needUpdate = true;
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deleting the cached file goes through the bound cache service, or through a DELETE
            // intent when it is not bound.
            case 19: { // delete the cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteDownload(track.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports the selection as handled, even when its guard skipped the
        // action.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from podcast preferences on each start, replacing the STREAM
        // default.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together, once. serviceBinding blocks a second bind until
        // onServiceConnected sets serviceBound. BIND_AUTO_CREATE creates a service that is not
        // running yet.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, keeping registrations balanced across start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receives load, save, expand and error results from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.Audio95899.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio95899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio95899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvavik.shelat.Audio95899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvavik.shelat.Audio95899.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls now. Before the service connects, this shows the no_track state.
        updateTrackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio95899_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled so it stops reading activity fields after the services
        // are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was started, even if it has not connected yet. Resetting the
        // flags lets the next onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are cleared, so later calls look them up again.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and playlist state each time the activity leaves the
        // foreground.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist resumes from the manager's status. EXPANDED triggers
        // a new expansion; SAVED reloads the file if it is at most a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio95899_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the view is clicked.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands this playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int restartTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", restartTrack);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio95899");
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
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local current index moves and the rows are redrawn.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // not playing this playlist, so only move its current track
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
            // Same rule for next, using a MANUAL advance on the local playlist.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // not playing this playlist, so only move its current track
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
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast describing the new state.
            boolean shuffleWasOff;
            shuffleWasOff = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            if (shuffleWasOff) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,  getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,  getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            Playlist.RepeatMode currentMode = currentRepeatMode();
            switch (currentMode) {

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

    // implements ItemClickListener
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio95899");
    }

    /**
     * Sets the current index before the item lookup, so the playlist moves even when the adapter
     * has no item at that position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so a position outside its range stops here.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        // Without a connected service nothing is played. The service receives this playlist and a
        // fresh start position before the PLAY intent.
        if (audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);

            // Calling startService before binding makes the service persist after the Activity
            // unbinds
            startService(intent);

            // Clearing titleView makes setTrackTitle and updateTrackUi look the view up again.
            titleView = null;

            // Binds only when not already bound; otherwise the controls are refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                // Bind to Service
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // The service was already bound, so refresh the controls
                updateTrackUi();
            }
        }
    }

    private void startSetRingtoneService(int position, int type) {
        // Setting a system sound needs mounted external storage, a playlist, a valid index and an
        // item that is not a live stream.
        boolean ok = isStorageMounted();
        if (ok) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                boolean found = item != null;
                if (found) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone also needs phone hardware, while notification and alarm
                        // sounds do not. The item, playlist folder and sound type go to
                        // SetRingtoneService.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService; onReceive takes no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // results of SetRingtoneService need no handling here
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, but only while the service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, shows the pause button, stops blinking and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop clears the field. The
                        // title is blanked unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updateControls(false);
                        stopBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // updateTrackUi restarts the once-per-second progress updater while the
                        // service plays.
                        updateTrackUi();
                        updateControls(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused starts the blinker, which makes the current time flash until
                        // stopBlink.
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so each row's playing state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar only when the bar is available.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // a stopped service clears the title unless it already shows "no track"
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; null messages are ignored.
                String msg = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Installs playlists delivered by the playlist manager and drives the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio95899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                Playlist newPlaylist = null;
                // Whether the service plays this playlist is checked against the old playlist,
                // before it is replaced. A service with no playlist also counts.
                boolean playingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Repeat and shuffle modes are carried over from the stored preferences to the
                // loaded playlist.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                newPlaylist = Audio95899_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateModeIcons();

                    // A loaded playlist is written back through the manager right after it is
                    // installed.
                    savePlaylist();
                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateTrackUi();

                    // If the service is paused on this playlist, the time blink resumes.
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio95899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist is available, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio95899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same install steps as a load but without saving here; expandPlaylist already
                // asks the manager to save with SAVE_AFTER_EXPANDING.
                Playlist newPlaylist = null;
                boolean playingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                newPlaylist = Audio95899_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateModeIcons();

                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.obvavik.shelat.Audio95899.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status tag must name a PlaylistStatus constant. Only ERROR_EXPANDING has an
                // effect: it stops the spinner.
                String statusTag = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusTag != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusTag);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the track that is playing current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is connected and a new playlist exists.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals the activity's, the index fix below is
                // skipped. A service playlist that does not match the new one is left untouched.
                if (!playingPlaylist.isEqualTo(playlist)) {
                    if (!playingPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index when it still points at the playing item.
                    // Otherwise the item is looked up in the new playlist, first as an item and
                    // then by uri. Example: the item moved from index 4 to 2, so indexOf returns
                    // 2.
                    int currentTrack = playingPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(playingPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentTrack = newPlaylist.indexOf(playingItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // use the same state
                newPlaylist.playerState = audioService.getState();
            }

            // The new playlist goes to the service even when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles cache records with the playlist and the service's playback on a background
     * thread. It reads the activity's fields through the activity reference.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio95899 activity;

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean. Rows are redrawn only when a record changed and
            // the task was not cancelled.
            Boolean updated = (Boolean)result;
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean updated = false;

            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return updated;
            }

            // Files are confirmed on disk only while on wifi. Queued downloads start only while
            // online.
            boolean forceRevalidation = NetworkState.isWifi();

            boolean isStreaming = NetworkState.isOnline();

            if (activity.audioService != null) {
                // When the service plays another playlist, items are compared against
                // AudioItem.empty() instead of its current item.
                boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem nowPlaying = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count =  activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String fromUri = item.uri;
                        boolean curPlay = item.isSameTrack(nowPlaying);
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // Example: offline, a pinned item is marked not downloaded. On wifi
                            // with its file present, it is left unchanged.
                            if (cacheItem.pinned) {
                                if (!(forceRevalidation && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (forceRevalidation && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // The state is read from the cacheItem fetched before the updates
                            // above.
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items start downloading while online. Entries marked playing
                            // or streaming that are not the current track are set to STOPPED.
                            if (isStreaming && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !curPlay)) {
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused.
                        if (isCurrent && curPlay) {
                            if (activity.audioService.isPlaying()) {
                                // make sure its playing state is set
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                // make sure its paused state is set
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service, only the pinned and downloaded checks run.
                int count =  activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String fromUri = item.uri;
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                if (!(forceRevalidation && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (forceRevalidation && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // Returns false when the cache service is not bound or the name is null or empty;
        // otherwise it checks the path the service gives for the name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // post track info if found, item info otherwise
    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        // Called from the download listener. The fields are cleared at once, and the dialog switch
        // is posted to the main-thread handler.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCH_TRACK_INFO);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        // Stream statistics are used only when the info is not null and not the TrackInfo2.empty()
        // instance, compared by reference.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String sep = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune". An empty song title leaves just "Radio".
            trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? item.title + sep + sep + trackInfo.getSongTitle() : item.title);
            // A non-zero status shows the online text, and zero shows offline; listener counts and
            // bitrate follow on separate lines.
            String online = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = online + sep +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + sep +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sep +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + sep +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, so those dialog sections are hidden for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    final private boolean isNewHtml(String url) {
        // True only for a non-null url that differs from lastHtml. lastHtml is volatile, so a
        // write from the listener's thread is visible here.
        if (url != null) {

                if (!url.equals(lastHtml)) {
                    return true;
                }
        }

        return false;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // No menu is built when there is no playlist or the position is invalid.
        if (playlist == null) {return;}
        if (!playlist.isValidIndex(position)) {return;}
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each item's id is the row position and its group is the action, which
            // onContextItemSelected decodes. Ringtone is offered only on devices with phone
            // hardware.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
            if (hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch colour; in that case the controls keep their background.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    private void applyToolbarColor(int titleColor) {
        // -1 means the colour comes from the toolbar theme's primary text colour. If the theme
        // does not resolve, normalColor keeps its value.
        if (titleColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                titleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                normalColor = titleColor;
            }
        } else {
            normalColor = titleColor;
        }
        // activeColor starts equal to normalColor and becomes the theme's secondary text colour
        // derived from it when the theme resolves.
        activeColor = normalColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), normalColor);
        }

        // The transport buttons and time labels use normalColor; the shuffle and repeat indicators
        // use activeColor until their mode icons are updated.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(normalColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(normalColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(normalColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result of the write-settings screen. If it was granted and a request is pending, the
        // flow moves on to the storage permission; otherwise the pending request is dropped.
        if (requestCode == SET_WRITE_SETTINGS_REQUEST) {

            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 map to ringtone, notification and alarm. An empty grant array
            // (a cancelled request) does nothing.
            case RESULT_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex holds the list position stored by
                    // setSoundWithPermission, not a sound type.
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RESULT_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RESULT_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after any permission result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    private void setSoundWithPermission(int requestCode, int position) {
        // The request is stored before asking, because the rationale dialog and
        // onRequestPermissionsResult read these fields later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog asks first, and OK requests the permission
            // with the stored code. Cancel and dismiss clear the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio95899.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            // Without a rationale the permission is requested directly, and the result arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // With the permission already granted, the sound service starts at once and the
            // pending request is cleared.
            switch (requestCode) {
                case RESULT_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RESULT_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RESULT_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(int requestCode, int position) {
        // Stores the request so onActivityResult can resume it after the system settings screen
        // returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this app's package, with
                        // SET_WRITE_SETTINGS_REQUEST as the result code.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, SET_WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener successHandler, DialogInterface.OnCancelListener cancelHandler) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel handler covers back and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, successHandler)
                .setNegativeButton(android.R.string.cancel, successHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on
        // devices with no phone hardware, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Class for interacting with the AudioService.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Takes the service instance from the binder's serviceRef and marks the binding
            // complete.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            updateTrackUi();

            // If the service is paused on this playlist, the time blink starts.
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that matches this one, its instance is
                // adopted so both share the same object and current index. An empty or missing
                // service playlist is replaced with this one.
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
                    // share the playlist with the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A pending auto-play track wins over playing the first track, and each request is
                // used once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Mode icons are refreshed now that the service can supply modes.
            updateModeIcons();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }

    };

    /**
     * Class for interacting with the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Takes the cache service from the binder, then passes it the shared cache file name
            // and the name of this activity's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio95899_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect clears the bound flag and the setup task.
            cacheBound = false;
            setupTask = null;
        }

    };

    private void updatePlaylistView() {
        // The adapter is created on first use, with this activity as its click and context menu
        // listener; later calls only swap the playlist.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95899));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restores the saved first visible row after the data is replaced.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Example: with the service paused on this same playlist, auto-play does not fire, but
            // the request is still cleared. It fires when the service is stopped or paused on
            // another playlist.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean playIt = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (playIt) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean playIt = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (playIt) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request, playFirstOnConnect is left unchanged.
                return;
            }
            playFirstOnConnect = false;
        }

    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file; the list position is kept
        // in the activity's own preferences instead.
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode currentRepeatMode() {

        // savedRepeatMode supplies OFF when nothing is stored, so the playlist and service
        // fallbacks are reached only when getPrefs returns null.
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            // The stored name must be a RepeatMode constant; valueOf throws otherwise.
            String name = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The mode goes to the service, the playlist, the icon and preferences. commit writes
        // synchronously, so the next read sees the new value.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor e = pref.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", newMode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        // ONE_TRACK shows the repeat-one icon and the others show the repeat icon. Repeat modes
        // use normalColor and OFF uses activeColor.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            @ColorInt int color;
            switch (newMode) {

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {

        // Same lookup as the repeat mode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            // The shuffle mode is stored under the PLAYLIST_MODE key; the stored name must be a
            // ShuffleMode constant.
            String name = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // Choosing SHUFFLE shuffles this playlist right away.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no playlist here or the
                // orders differ. Example: when both hold the same object, its order already
                // matches and it is not shuffled twice.
                boolean reshuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor e = pref.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", newMode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {

            @ColorInt int color;
            // SHUFFLE keeps the current drawable and changes only its colour to normalColor. Other
            // modes set the shuffle icon with activeColor.
            switch (newMode) {

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;

                case SHUFFLE:
                    color = normalColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // One Toast is reused, so quick repeated toggles replace the text instead of
                // queueing more toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through the static setLoadedPlaylist, not as an intent
        // extra, and is written to Audio95899_playlist.json.
        Intent intent = new Intent("com.obvavik.shelat.Audio95899.PlaylistManager.action.SAVE", null, this, Audio95899_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95899_playlist.json");
        Audio95899_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxStaleAge) {
        // maxStaleAge is in milliseconds. The manager reports the outcome with a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.obvavik.shelat.Audio95899.PlaylistManager.action.LOAD", null, this, Audio95899_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95899_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStaleAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio95899.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95899_PlaylistManager.class);
        // An empty playlist with this playlist's id and current modes is passed to the manager,
        // which expands it from the four resource arrays and saves the result.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio95899/playlist_57";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist unexpandedPlaylist = builder.build();
        Audio95899_PlaylistManager.setLoadedPlaylist(unexpandedPlaylist);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95899_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95899_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95899_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95899_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95899_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshProgress();
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        // Stores the first fully visible row, using 0 when none is fully visible, along with the
        // player state and current track. restoreListScroll reads back only the row.
        int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPos == RecyclerView.NO_POSITION) {
            firstPos = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putInt("listIndex", firstPos);
                if (playlist != null) {
                    e.putString("playerState", playlist.playerState.name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }
                e.commit();
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        // With nothing saved, the list scrolls to row 0.
        int listIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    private boolean isPlayingCurrent() {
        // True only when both the service and the playlist exist and the service's playlist
        // matches this one.
        return audioService != null && playlist != null ? playlist.matches(audioService.getPlaylist()) : false;
    }

    private boolean canWriteSettings() {
        // Before API 23, writing system settings needs no runtime grant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void updateTrackUi() {
        // The seek bar is looked up on each call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when there is no title view yet, no
                    // status text, or the no_track text. Otherwise the current text, such as an
                    // error message, stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;

                    // A position or duration of -1 is shown as 0:00.
                    int position = audioService.getPosition();
                    text = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(text);

                    int duration = audioService.getDuration();
                    text = "0:00";
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    setTotalTime(text);

                    // While playing, progressUpdater is scheduled every 1000 ms and reschedules
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Setup listener so that user seek changes are applied to the player
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // empty
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // empty
                    }

                    // Only changes made by the user seek, and only while the service plays this
                    // playlist; updates from code do not trigger a seek.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updateControls(audioService.isPlaying());
            } else {
                // When the service does not hold this playlist, the bar is disabled, the times
                // reset and no_track shown, and the rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". A URL item appends
        // a space and its uri. An item without a title uses its uri alone. The result is wrapped
        // in listening_to.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String albumTitle = item.album;
                String year = item.year;
                boolean foundArtist = artist != null && artist.length() > 0;
                boolean foundAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean foundYear = year != null && year.length() > 0;
                if (foundArtist || foundAlbum || foundYear) {
                    String details = title + " (";
                    if (foundArtist) {
                        details = details + artist;
                        if (foundAlbum) {
                            details = details + ", " + albumTitle;
                        }
                        if (foundYear) {
                            details = details + ", " + year;
                        }
                    } else if (foundAlbum) {
                        details = details + albumTitle;
                        if (foundYear) {
                            details = details + ", " + year;
                        }
                    } else if (foundYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.hasUrl()) {
                    // append URL details
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void updateControls(boolean playing) {
        // Pause is shown only while playing this activity's playlist; otherwise play is shown.
        boolean showPause = playing && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlink() {
        // Stops the blink and leaves the current time visible. Before the time view has been
        // looked up, it returns without stopping the blinker.
        if (blinker == null || currentTimeView == null) {
            return;
        }

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void startRefreshProgress() {
        boolean abort = false;

        // When the refresh item exists, its action view becomes the progress layout. Otherwise
        // progressWhenReady defers the spinner until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            abort = true;
        }

        // no menu item yet, so start once the menu is created
        progressWhenReady = !abort;
    }

    private void stopRefreshProgress() {
        // Restores the refresh item's normal view and cancels any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Created on the thread that constructs the activity, so posted runnables run there; the fetch
     * callbacks use it to change dialogs.
     */
    final private Handler handler = new Handler();

    /**
     * Updates the seek bar and current duration time label as needed.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // The updater stops when the service or the seek bar is gone, and stops rescheduling
            // once the service is no longer playing.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);

                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void setTrackTitle(final String title) {
        // statusText is kept even when the view is missing, so the title survives recreation
        // through saved state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType) {
        @StringRes int soundName;
        // Only the three RingtoneManager types have names; any other type throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundName);
    }

    /**
     * State for the track info dialog, saved and restored across recreation and read by
     * onPrepareDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a fetch is pending. trackInfoTask is the running task that can be cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last stream uri whose status page failed; isNewHtml skips fetching it again.
     */
    volatile String lastHtml;

    /**
     * -1 until resolved in onCreate.
     */
    int appNameResId = -1;


    /**
     * True when the tracks need expansion through the playlist manager; this decides whether the
     * playlist is saved, loaded or refreshed.
     */
    private boolean playlistExpandable;

    /**
     * The pending sound request: a request code from 1 to 3 and a row position, both -1 when
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Also used as the permission request codes, so onRequestPermissionsResult maps them back to
     * sound types.
     */
    private static final int RESULT_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int RESULT_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int RESULT_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    private static final int SET_WRITE_SETTINGS_REQUEST = 50;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Replaced from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean cacheBound;
    private MetadataTask setupTask;
    private Toast toast = null;

    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheSyncTask;

    /**
     * Set when the instance is retained across a configuration change and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Asks onCreateOptionsMenu to start the refresh spinner once the menu item exists.
     */
    private boolean progressWhenReady;

    private MenuItem refreshMenuItem;

    /**
     * Default colours, used until applyToolbarColor sets theme colours in onCreate.
     */
    @ColorInt
    private int normalColor = 0xdfffffff;
    @ColorInt
    private int activeColor = 0xdfffffff;

    /**
     * serviceBinding covers the time between bindService and onServiceConnected, and keeps onStart
     * from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private Playlist playlist;
    /**
     * A track index to play once the service connects; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstOnConnect;


    /**
     * Ids for the deprecated showDialog API.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCH_TRACK_INFO = 3;

    private String statusText;

    private View trackInfoView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean needRefresh;

    private int displayRotation = -1;

    /**
     * One static checker shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Feature switches that gate the context menu entries and their actions.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * Each tick toggles the current time view between visible and invisible. It is started when
     * playback pauses and stopped by stopBlink or onDestroy.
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
    private boolean blinkVisible = false;
}
