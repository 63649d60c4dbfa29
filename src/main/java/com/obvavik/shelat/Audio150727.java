/*
 * Shows one playlist of audio tracks, plays them through a bound AudioService and tracks their
 * download state through a bound AudioCacheService. The playlist is built directly from four
 * resource arrays when it is not expandable. Otherwise Audio150727_PlaylistManager loads or
 * expands it, handing the result over through its static current playlist and announcing it with
 * local broadcasts that PlaylistManagerReceiver handles. onStart binds both services and registers
 * the receivers, and onStop unbinds them, unregisters the receivers and may save the playlist.
 * Shuffle and repeat choices are stored in shared preferences and pushed onto both the shown
 * playlist and the service's copy.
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
 * The class is its own click listener for the transport buttons and the shuffle and repeat
 * indicators. It also serves as the PlaylistAdapter's item-click and context-menu listener, so row
 * taps arrive in onItemClick and long presses arrive in onCreateItemContextMenu.
 */
@SuppressWarnings("ConstantConditions")
public class Audio150727 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean flag = true;

    /**
     * Static, so one checker serves every instance of this activity. isParentReachable passes it
     * this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lower-cases the literal before appending the suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * -1 marks "not looked up yet". onCreate fills it once through AppUtils, and both share paths
     * use it to name the app when a track yields no text.
     */
    int appNameResId = -1;


    /**
     * Builds the share text for one item. A non-empty title gets a bracketed suffix from whichever
     * of artist, album and year are present, joined by commas. A URL is then appended after a
     * space. For example, title "Song", artist "A", no album and year "1999" with a URL gives
     * "Song (A, 1999) <uri>". The result is always passed through the listening_to format string,
     * even when the description stays empty because the item is null or has neither title nor URI.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The bracket is added only when at least one of the three parts is present. A
                // title with no artist, album or year therefore stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    // A comma is written only between parts that are present. Artist and year
                    // alone give "A, 1999", and album alone gives just the album.
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Only items that report a URL get it appended. Bundled files are described by
                // title and metadata alone.
                if (item.hasUrl()) {
                    description = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    description = trackTitle;
                }
            } else {
                // This branch runs when there is no title. It falls back to the raw URI, and when
                // that is also empty the description stays "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }


    /**
     * -1 means no request is pending. These two fields are always set and cleared together.
     * pendingTrackIndex holds a playlist position, which startSetRingtone receives as its first
     * argument.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * `requestCode` is 1, 2 or 3 for ringtone, notification or alarm, and `trackIndex` is the
     * playlist position of the track. Both are stored first because a missing storage
     * permission ends this call early. The work then resumes in onRequestPermissionsResult,
     * which reads them back.
     */
    private void setSoundAfterPermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // When storage permission is missing, this method either explains the request first
        // through a confirm dialog (when the system says a rationale should be shown) or asks
        // directly. Both routes pass the stored code, so onRequestPermissionsResult can tell which
        // sound type to set.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The anonymous listener reads the field rather than the
                                        // parameter. The field holds the same value because it was
                                        // assigned before the check.
                                        ActivityCompat.requestPermissions(Audio150727.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    // Default falls through into the negative case, so any button
                                    // other than OK drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returns without clearing the pair. Both values must survive until the permission
            // callback reads them back.
            return;
        }
        // Permission is already held, so the sound is set immediately. A code outside 1 to 3
        // matches no case and nothing is started.
        switch (requestCode) {
            case PERMISSION_REQ_CODE_SET_RINGTONE:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQ_CODE_SET_NOTIFICATION_SOUND:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQ_CODE_SET_ALARM_SOUND:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Reached only on the synchronous path. The pair is cleared because the request is
        // finished.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * The playlist currently shown. It is replaced whenever the manager broadcasts a loaded or
     * expanded list. After onServiceConnected it may be the very same object the service plays
     * from, so changes to it also reach the service.
     */
    private Playlist playlist;

    /**
     * Asks the playlist manager service to read the saved JSON file, passing maxAge as an age
     * limit in milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. onCreate passes 0 when track info was pending and one day otherwise, and
     * onRestart passes one day.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.obvavik.shelat.Audio150727.PlaylistManager.action.LOAD", null, this,
                Audio150727_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio150727_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    /**
     * Inflated fresh each time the track info dialog is created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured on save and applied through a
     * post once the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * These fields back the track info dialog. They are written by showTrackInfo and the metadata
     * callback, saved in the bundle and restored in onCreate, so the dialog can be rebuilt after
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose info is being fetched. Non-null means a fetch is under way or about to start.
     * It is saved as a parcelable, so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch, if any. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Holds the URL whose stream status page last failed with no-status-page or bad-HTML.
     * hasNewHtml returns false for that URL, so onPrepareDialog skips refetching it. The stream
     * info listener writes it and the UI thread reads it.
     */
    volatile String lastHtml;

    /**
     * Called from the fetch callbacks. The task and item references are cleared at once, and all
     * view work is posted to the UI handler. The posted runnable removes the progress dialog,
     * fills the dialog fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String metadata;
                    // TrackInfo2.empty() is compared by identity as the "no info" marker.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // For example, item title "Radio" with stream song title "Now" gives
                        // "Radio", two line separators, then "Now". An empty song title leaves
                        // just "Radio".
                        String NEWLINE = System.getProperty("line.separator");
                        trackTitle = trackInfo.getSongTitle();
                        if (trackTitle.length() <= 0) {
                            trackTitle = item.title;
                        } else {
                            trackTitle = item.title + NEWLINE + NEWLINE + trackTitle;
                        }
                        // A non-zero status selects the online string. The remaining lines format
                        // the listener counts and bitrate from the stream info.
                        metadata =
                                getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + NEWLINE +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + NEWLINE +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + NEWLINE +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = item.title;
                        metadata = "";
                    }
                    trackShoutcast = metadata;
                    // Artist, album and year always start empty here. For non-stream items the
                    // metadata callback fills them in a later posted runnable.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // Fresh info always opens scrolled to the top. Only a restored bundle brings
                    // back an older offset.
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog returns early for the
                    // info dialog when this flag is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set when the spinner was requested before the options menu existed. onCreateOptionsMenu
     * consumes it, and it is kept in the bundle.
     */
    private boolean startProgressWhenReady;

    /**
     * Swaps the refresh action for an indeterminate progress layout. When the menu is not created
     * yet, the request is only recorded in the flag.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Restores the plain refresh action and drops any deferred request, so a later menu creation
     * will not restart the spinner.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Regenerates the playlist from the resource arrays through the manager service. A fresh,
     * empty playlist with the current modes is registered as the manager's current playlist. The
     * EXPAND intent then carries the four array ids, asks for a save afterwards and names the
     * target file. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, both of which
     * hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio150727.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio150727_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id string is used by the direct build in onCreate, so both paths produce
        // playlists with one identity.
        builder.id = "Audio150727/playlist_96";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The static handoff must be in place before startService, because the manager service
        // reads it rather than receiving the playlist in the intent.
        Audio150727_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio150727_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio150727_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio150727_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio150727_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio150727_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }


    /**
     * Null when the menu has not been created yet or when refresh is not offered. showRefreshItem
     * and hideRefreshItem depend on that null.
     */
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * Points the list at the current playlist, creating the adapter on first use with this
     * activity in all three listener roles. It then restores the scroll position and may start
     * autoplay. An index from the launch intent wins over autoPlayPending. Playback starts only
     * when the service is stopped, or paused on a different playlist, so a pause on this same
     * playlist is left alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio150727));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Without both the playlist and the service there is nothing to play. The autoplay flags
        // stay set, so onServiceConnected can act on them once the service connects.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The requested index is used once. A recreation with the same intent reads it again
            // in onCreate.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * A named preferences file holding the shuffle and repeat modes. It is kept apart from
     * getPreferences, which stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Because the preference read supplies SEQUENTIAL as its default, the playlist and service
     * fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The stored text must be an exact ShuffleMode constant name. Enum.valueOf throws
     * IllegalArgumentException for anything else.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Applies the mode to the shown playlist, then to the service's playlist, then updates the
     * icon, stores the choice and finally shows an optional toast. The options menu passes a null
     * message, so it changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling reorders the list straight away. Switching back to SEQUENTIAL only changes
            // the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sp = null;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        if (sp != null) {
            sp.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service playlist is the same object as the shown one, shuffle() above
                // already reordered it. hasSameOrder then stops a second reshuffle.
                if (playlist == null || !sp.hasSameOrder(playlist)) {
                    sp.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously. Its boolean result is not checked.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL, and any other value through default, resets the drawable and applies the
     * inactive tint. SHUFFLE only re-tints, keeping the same shuffle drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null)
            return;
        switch (shuffleMode) {
            default:
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Mirrors getShuffleMode with OFF as the default. The fallbacks are reached only when no
     * preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The stored text must name a RepeatMode constant exactly, or valueOf throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The service is told through its setter while the playlist field is assigned directly. Both
     * happen before the icon update and the preference write.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ only by tint. ONE_TRACK swaps
     * in the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null)
            return;
        switch (repeatMode) {
            default:
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, together with the
     * playlist's player state and current index. The layout manager returns -1 when no row is
     * fully visible, so 0 is stored instead.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the stored row, or to the top when nothing was stored. This has no effect until
     * the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Registers the current playlist with the manager and asks it to write the JSON file. The
     * PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio150727.PlaylistManager.action.SAVE", null, this,
                Audio150727_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio150727_playlist.json");
        Audio150727_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * True when the resource arrays describe a playlist that must be expanded through the manager
     * rather than built directly. It decides the playlist path in onCreate and onStop and is kept
     * in the bundle.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Playlist position from the launch intent's AutoPlayTrack extra, or -1 for none. It is reset
     * to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    private static final String PREFS_NAME = "com.obvavik.shelat.AudioActivity";

    /**
     * Managed-dialog ids passed to showDialog. They must stay distinct from each other and from
     * ids the superclass handles in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private boolean retainingConfig;

    /**
     * Whether the refresh action stays in the options menu. It is set when the playlist is
     * expandable and kept in the bundle.
     */
    private boolean needRefresh;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;


    /**
     * The visibility to apply on the blinker's next tick. It flips after every tick.
     */
    private boolean blinkVisible = false;

    // Toggles the current time label while playback is paused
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
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so the loop ends on pause or stop until updateSeekBar starts it again. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * These views are looked up lazily and cached. onStop and playTrack null some of them, so the
     * next access looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text put in the title slot. Comparing it with the no_track string decides whether
     * the service's now-playing text should replace it. It is saved in the bundle.
     */
    private String statusText;


    /**
     * applyToolbarTheme, which onCreate runs, replaces both values. Until then they share the same
     * initial value.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;


    /**
     * A swatchTextColor of -1 means none was given, so the active color comes from the toolbar
     * theme's primary text color, and keeps its previous value when no theme is set. The inactive
     * color is the theme's secondary text color, with the active color as the fallback argument.
     * Transport controls and time labels get the active color. Shuffle and repeat start inactive
     * until the update*Icon methods run.
     */
    private void applyToolbarTheme(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else
            activeColor = swatchTextColor;
        inactiveColor = activeColor;
        int controlColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (controlColor != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, controlColor), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }


    /**
     * Taken from the binder's serviceRef when the connection arrives. It stays set after a
     * disconnect and is dropped only in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only on connection. serviceBindRequested stops onStart from
     * binding again while a connection is pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Syncs with the service on every connection. When the service holds a non-empty playlist that
     * matches ours, ours is replaced by the service's object, so index and order are shared. When
     * the service's playlist is missing or empty, ours is handed over. A different playlist is
     * left playing. Autoplay from the launch intent follows the same state rule as
     * refreshPlaylistView. autoPlayPending plays the first track without that check.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if (sp != null && sp.size() != 0) {
                    if (playlist.matches(sp)) {
                        playlist = sp;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter can still be null if refreshPlaylistView has not run yet.
                        // The null check covers that case.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Called after the sync because both getters can fall back to the playlist or the
            // service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared. The service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    private AudioCacheService cacheService;

    /**
     * On connection the cache service switches to the shared file audio_cache.dat and is given
     * this screen's own cache file name through requestMergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio150727_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            connectTask = null;
        }
    };

    private MetadataTask connectTask;
    private boolean cacheServiceBound;

    /**
     * Each starts true and gates both the context-menu entry and its handler.
     */
    private boolean alarmEnabled = true;
    /**
     * Non-null only while registered, between onStart and onStop. onStart uses the null check to
     * avoid registering twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reconciles the cache service's entries for every playlist item with the files on storage and
     * with live playback, off the UI thread. It returns whether anything changed, so onPostExecute
     * redraws the list only then. The activity field must be assigned before execute, because
     * doInBackground reads every reference through it.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio150727 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Wi-Fi gates the file checks below, so off Wi-Fi every cached file counts as
                // absent. Being online lets queued items start downloading.
                boolean onWifi = NetworkState.isWifi();
                boolean queueActive = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean mainServiceRunning = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in so isSameTrack
                    // never matches any entry.
                    AudioItem item = mainServiceRunning ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) from onStop ends
                    // it early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem pi = activity.playlist.getItem(i);
                        if (pi == null) {
                            continue;
                        }

                        String downloadUri = pi.uri;
                        boolean itemIsCurrent = pi.isSameTrack(item);
                        if (activity.cacheService.hasItem(downloadUri)) {
                            CacheItem ci = activity.cacheService.getItem(downloadUri);
                            // A pinned entry is marked not downloaded when off Wi-Fi or when its
                            // file is missing. Nothing changes when both hold.
                            if (ci.pinned) {
                                if (!onWifi || !activity.cacheFileExists(ci.fileName)) {
                                    activity.cacheService.setDownloaded(downloadUri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean existsOnExternalStorage = onWifi &&
                                        activity.cacheFileExists(ci.fileName);
                                if (existsOnExternalStorage) {
                                    activity.cacheService.setDownloaded(downloadUri, true);
                                } else {
                                    activity.cacheService.setState(downloadUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Reads the state from the item fetched before the updates above.
                            CacheItem.CacheState cacheState = ci.state;
                            if (queueActive && cacheState == CacheItem.CacheState.QUEUED) {
                                // Only remote, non-live items are downloaded. A live stream stays
                                // queued.
                                if (pi.isRemote() && !pi.type.isLiveStream()) {
                                    activity.cacheService.download(pi.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // Entries still marked as playing or streaming, but no longer the
                                // service's current track, are set to STOPPED.
                                if (!mainServiceRunning || !itemIsCurrent) {
                                    activity.cacheService.setState(downloadUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing, or
                        // PAUSED when paused. A stopped service leaves it untouched.
                        if (mainServiceRunning && itemIsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(downloadUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(downloadUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(downloadUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem pi = activity.playlist.getItem(i);
                        if (pi == null) {
                            continue;
                        }
                        String downloadUri = pi.uri;
                        if (activity.cacheService.hasItem(downloadUri)) {
                            CacheItem ci = activity.cacheService.getItem(downloadUri);
                            if (ci.pinned) {
                                boolean existsOnExternalStorage = onWifi &&
                                        activity.cacheFileExists(ci.fileName);
                                if (existsOnExternalStorage) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(downloadUri, false);
                                changed = true;
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean existsOnExternalStorage = onWifi &&
                                        activity.cacheFileExists(ci.fileName);
                                if (existsOnExternalStorage) {
                                    activity.cacheService.setDownloaded(downloadUri, true);
                                } else {
                                    activity.cacheService.setState(downloadUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Runs on the UI thread. A cancelled task or an unchanged cache leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns an autoboxed Boolean, so this cast holds.
            Boolean changed = (Boolean) result;
            if (isCancelled() || !changed) {
                return;
            }
            if (activity.recyclerView == null) {
                return;
            }
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    private CacheUpdateTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * One toast is reused, so rapid toggles replace its text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored, so callers can pass an optional message straight
     * through.
     */
    private void showToast(String status) {
        if (status == null || status.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(status);
            toast.show();
        }
    }

    /**
     * Looks up the seek bar again on each call, because onStop drops the cached one. With no
     * service, or with the service on another playlist, the controls are reset to idle and the
     * title shows no_track. Otherwise the bar gets the track's duration as its maximum and the
     * current position. The progress loop starts when playing, and a fresh change listener is
     * attached.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideCurrentTime();
            // The list is refreshed here too, so row indicators drop their playing state when this
            // playlist is not the service's.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service's text replaces the title only when the title view is not cached or the
            // slot shows no_track. An error message or other text already shown stays.
            if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int total = audioService.getDuration();
            setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener is attached on every call. It seeks only on user drags, and only while
        // this playlist is the service's, but it always updates the time label.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                if (audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Used on Stopped. It looks up the bar if needed but, unlike updateSeekBar, leaves its maximum
     * and listener alone.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * statusText is stored even when no view is found, so the text still reaches the bundle and
     * later comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the service is playing and
     * the playlist is this one. For example, if the service is playing another playlist, Play
     * stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service holds a playlist that matches this one. It says nothing about whether
     * audio is playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * On API 23 and above, setting a system sound needs the write-settings grant. This method
     * stores the request pair, and OK opens the system screen for this package. The answer comes
     * back through onActivityResult with REQ_CODE_MODIFY_SETTINGS, which resumes through
     * setSoundAfterPermission. Cancel or dismissal clears the pair.
     */
    private void requestSettingsPermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvavik.shelat"));
                                startActivityForResult(intent, REQ_CODE_MODIFY_SETTINGS);
                                break;
                            }
                            // Default falls through into the negative case, so any button other
                            // than OK drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The separate
     * cancel listener handles back presses and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * True from showTrackInfo until the info dialog's OK or cancel. It is kept in the bundle, and
     * onCreate uses it to choose a zero age limit for the playlist load.
     */
    boolean showingTrackInfo;

    private void blinkCurrentTime() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking only when the time view is already known, and leaves the label visible.
     */
    private void hideCurrentTime() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * All broadcasts are ignored unless the service is playing from this playlist, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant. A missing extra makes
                // valueOf throw NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // The pause button shows as soon as preparing begins, and the position resets
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideCurrentTime();
                        break;
                    // A paused track makes the time label blink until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideCurrentTime();
                        // After a stop the title slot is emptied, unless it already shows
                        // no_track.
                        if (statusText != null) {
                            String none = getString(R.string.no_track);
                            if (!statusText.equals(none)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so their play state indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentTime = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
                return;
            }
            // Empty text becomes no_track. While stopped, a real title is blanked unless the slot
            // already shows no_track, which keeps a stopped screen from showing a stale name.
            if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
                return;
            }
            if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // An error message takes the title slot and stays until the next now-playing or state
            // broadcast replaces it.
            if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the shown one, with
     * modes taken from preferences, and is passed to the service when the service was on the old
     * playlist. The list, icons and seek bar are then refreshed. A failed load falls back to
     * expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio150727.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist. It is true when the service exists and either holds no playlist or
                // holds a match for the old one.
                boolean isPlayingPlaylist = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The same static handoff that expandPlaylist and savePlaylist fill. The manager
                // leaves its result there.
                Playlist pl = Audio150727_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    aboutToTransferPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back at once. The expanded path skips this
                    // because its request already asked the manager to save after expanding.
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                }
                return;
            }
            if ("com.obvavik.shelat.Audio150727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.obvavik.shelat.Audio150727.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio150727_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    aboutToTransferPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist was handed over, so a failed
                // expansion cannot leave it spinning.
                hideRefreshItem();
                return;
            }
            if ("com.obvavik.shelat.Audio150727.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.obvavik.shelat.Audio150727.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status text must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // stops the spinner, and any other status is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
     * Checks run in order: storage is mounted, a playlist exists, the position is valid, the track
     * is not a live stream, and, for ringtones only, the device has telephony. Each failure shows
     * a long toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type, and its replies are handled by SetRingtoneReceiver.
     */
    private void startSetRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }


    /**
     * The request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQ_CODE_MODIFY_SETTINGS = 50;

    /**
     * These codes equal the `requestCode` values 1 to 3 used by setSoundAfterPermission. They are
     * also the context-menu group ids 1 to 3, so all three sets must stay aligned.
     */
    private static final int PERMISSION_REQ_CODE_SET_RINGTONE = 1;
    private static final int PERMISSION_REQ_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQ_CODE_SET_ALARM_SOUND = 3;

    /**
     * An empty result array, as after an interrupted request, counts as denial. The track index
     * comes from the field, which onCreate restores from the bundle when the activity was
     * recreated while the system dialog was open.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQ_CODE_SET_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQ_CODE_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQ_CODE_SET_ALARM_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pair is cleared for every code, including ones passed to the superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only a fully mounted, writable state counts. Read-only media is rejected.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any other type throws
     * IllegalArgumentException, and startSetRingtone only passes the three handled types.
     */
    private String getSoundTypeName(int soundType) {
        String name = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Both result actions return without any work, so the ringtone service's replies are received
     * but have no effect here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Missing telephony service counts as having telephony. A phone type of NONE hides the
     * ringtone entry and makes startSetRingtone refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * A context-menu group id selects the action, and the item id carries the playlist position.
     * Group 6 opens track info, and group 1 equals the ringtone permission code.
     */
    private static final int GROUPID_PLAYLIST = 6;
    private static final int GROUPID_TRACK = 1;

    /**
     * Bundle keys, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Sets up views and listeners, restores the saved state and then picks how the playlist is
     * obtained. If the manager is already loading or expanding, its broadcast supplies the list.
     * If the list is expandable, the saved file is requested. Otherwise the list is built directly
     * from the resource arrays. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first, because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio150727_activity_title);
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place rather than overriding it with an
            // id from the stub.
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton indShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indShuffle != null)
            indShuffle.setOnClickListener(this);
        ImageButton indRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indRepeat != null)
            indRepeat.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        // True when the track info dialog was showing or being prepared before recreation
        boolean getTrackInfo;
        if (savedInstanceState != null) {
            // The pending track index is stored under the key PendingTrackType. It pairs with the
            // request code, so a permission or settings flow survives recreation.
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackType", -1);
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A restored item means a fetch was under way, so the load below also uses the zero
            // age limit.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                getTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown again before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            getTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already working, possibly started before a recreation, no second
        // request is sent. The receiver registered in onStart picks up its result.
        if (!Audio150727_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio150727_track_types, R.array.Audio150727_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The age limit is 0 when track info was showing or being fetched, and
                // DateUtils.DAY_IN_MILLIS otherwise.
                loadPlaylistFile((showingTrackInfo || getTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio150727/playlist_96";
                // Builds synchronously from the four parallel arrays of files, titles,
                // descriptions and track types, then gives the list the current modes.
                Playlist.PlaylistBuilder loaded = builder.fromResources(this,
                        R.array.Audio150727_track_files,
                        R.array.Audio150727_track_titles,
                        R.array.Audio150727_track_descriptions,
                        R.array.Audio150727_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh launch during a manager run computes the expandable flag itself. A recreated
            // instance keeps the values from its bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio150727_track_types, R.array.Audio150727_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio150727_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // While this screen is in front, hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display dsp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (dsp != null)
            displayRotation = dsp.getRotation();
        // -1 means no swatch text color, so colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    private int displayRotation = -1;

    // Hands the loaded playlist to the audio service, keeping the current position when it is the same playlist
    private void aboutToTransferPlaylist(Playlist newPlaylist) {
        // Both receivers assign the playlist field before calling here, so playlist and
        // newPlaylist are the same object at that point. When the service's playlist differs and
        // does not match the new one, nothing is handed over. Otherwise the current position is
        // carried across. For example, if the service sits at index 3 but that entry is not its
        // current item, the new list is searched by item and then by URI. A match at 5 becomes the
        // new current index.
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.prepare();
                if (!sp.isEqualTo(playlist)) {
                    if (!sp.matches(newPlaylist)) {
                        return;
                    }
                    int playlistPosition = sp.getCurrentIndex();
                    if (playlistPosition == -1 ||
                            !AudioItem.areSame(sp.getItem(playlistPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistPosition = newPlaylist.indexOf(currentItem);
                            if (playlistPosition == -1) {
                                playlistPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                            playlistPosition = -1;
                    }
                    // A position of -1, or any out-of-range value, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(playlistPosition)) {
                        newPlaylist.setCurrentIndex(playlistPosition);
                    }
                }
                // The player state is copied only when the service already had a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True for any non-null URL except the one whose status page last failed, so a stream with a
     * broken page is not fetched again.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Created during construction on the main thread, so every runnable posted here runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise the file is
     * checked at the path the service builds.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio150727");
    }

    @Override
    public void onClick(View aSource) {
        if (aSource == null)
            return;
        int srcId = aSource.getId();
        // Play always hands the shown playlist to the service first, then asks it to play the
        // current index, or 0 when there is no playlist.
        if (srcId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio150727");
            }
            return;
        }
        if (srcId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (srcId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            return;
        }
        // Previous and next go to the service when it is playing this playlist. Otherwise only the
        // shown list's cursor moves and the rows are redrawn, without starting playback.
        if (srcId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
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
            return;
        }
        if (srcId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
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
            return;
        }
        // Toggles between the two shuffle modes and confirms the change with a toast.
        if (srcId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
        // step.
        if (srcId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returning from the write-settings screen. The grant is checked again because the result code
     * says nothing about it. If granted and a request is still pending, the flow resumes and may
     * still ask for storage permission. If not granted, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_MODIFY_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundAfterPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Unbinding already happened in onStop. This stops the blinker, cancels any info fetch and
     * drops the service reference.
     */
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio150727_activity_title);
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
     * The list position is saved each time the screen leaves the foreground, so a reload can
     * scroll back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch color of -1 leaves the panel background as it was. The text color is always passed
     * on, where -1 means the theme colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (musicPanel != null) {
                musicPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    private int toolbarColor;


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, with onPrepareDialog
     * running on every show. That is why the callbacks remove and show the info dialog again to
     * rebuild it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // A new view is inflated for each creation, so the field always points at the
                // dialog being shown. OK and cancel both clear the showing flag.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the pending item,
                // so no info dialog appears later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * For the progress dialog this starts the fetch for pendingItem. Live streams use
     * StreamInfoTask2 unless their URL failed before, in which case only basic info is shown.
     * Other items read tags through AssetInfoTask for bundled files or StreamInfoTask otherwise.
     * For the info dialog it fills the sections from the stored fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != DIALOG_TRACK_INFO) {
            if (id == DIALOG_GETTING_TRACK_INFO) {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only these two codes mark the URL as failed. Any other error
                                    // leaves it eligible for another fetch.
                                    if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                        lastHtml = url;
                                    }
                                }
                            });
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        // The callback shows basic info at once. When tag data arrived, a second
                        // posted runnable, queued after the first, fills artist, album and year
                        // and recreates the info dialog.
                        TrackInfoCallback receiver = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, TrackInfo2.empty());
                                if (info != null) {
                                    // Runs after showTrackInfo's runnable, which empties these fields
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackArtist = info.artist;
                                            trackAlbum = info.album;
                                            trackYear = info.year;
                                            removeDialog(DIALOG_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(receiver);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed. For example, folder
                                // "music" with URI "a.mp3" opens "music/a.mp3".
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(receiver);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Shown with no pending item, for example when the item was cleared before
                    // this dialog was prepared. The progress dialog is removed and a failure toast
                    // appears.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio150727.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            return;
        }
        // The info sections are filled only while the dialog is meant to be showing and its view
        // exists.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView trackInfoTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (trackInfoTitle != null) {
            trackInfoTitle.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                    : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each of the five sections follows one pattern. An empty value hides its heading, divider
        // and text. A present value shows all three and sets the text.
        if (trackArtist == null || trackArtist.length() <= 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(trackArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum == null || trackAlbum.length() <= 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(trackAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear == null || trackYear.length() <= 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(trackYear);
                yearText.setVisibility(View.VISIBLE);
            }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast == null || trackShoutcast.length() <= 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(trackShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription == null || trackDescription.length() <= 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(trackDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The saved offset is applied in a post, after layout, and only when a description
                // is present.
                final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    scrollview.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollview.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * When the screen comes back, an expandable playlist follows the manager's last recorded
     * status. EXPANDED triggers a new expansion, and SAVED reloads the file with a one-day limit.
     * Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio150727_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
        // Records that a configuration change is retaining state. onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here must match the key onCreate reads. The scroll offset is captured from
     * the live view only while the info dialog is showing, and the pending item only while a fetch
     * is under way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingTrackType", pendingTrackIndex);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, with the START action and player type 0, and the cache service,
     * once per start. The receivers for service state, ringtone results and playlist manager
     * results are registered. The seek bar is then refreshed, which shows the idle state until the
     * service connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            // Intents without categories still match a filter that has a category, so this does
            // not exclude plain broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio150727.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio150727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio150727.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio150727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio150727.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Replaced in onStart with the player type stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The menu item id is a playlist position, and the group id picks the action. Groups that call
     * or start services directly return true. Groups that fall back to an intent break to the
     * shared tail, which starts the intent when one was built. An id of -1 and unknown groups go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int indexWithinGroup = item.getItemId();
        Intent trackIntent = null;
        if (indexWithinGroup == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem entry = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            case GROUPID_PLAYLIST: {
                if (playlist != null) {
                    entry = playlist.getItem(indexWithinGroup);
                    if (entry != null) {
                        pendingItem = entry;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case GROUPID_TRACK: {
                // Ringtone, notification and alarm first check the write-settings grant, then go
                // through setSoundAfterPermission for storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(PERMISSION_REQ_CODE_SET_RINGTONE, indexWithinGroup);
                    } else
                        requestSettingsPermission(PERMISSION_REQ_CODE_SET_RINGTONE, indexWithinGroup);
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(PERMISSION_REQ_CODE_SET_NOTIFICATION_SOUND, indexWithinGroup);
                    } else
                        requestSettingsPermission(PERMISSION_REQ_CODE_SET_NOTIFICATION_SOUND, indexWithinGroup);
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(PERMISSION_REQ_CODE_SET_ALARM_SOUND, indexWithinGroup);
                    } else
                        requestSettingsPermission(PERMISSION_REQ_CODE_SET_ALARM_SOUND, indexWithinGroup);
                }
                return true;
            }
            case 4: {
                if (shareEnabled) {
                    int toastMessageId = 0;
                    if (playlist != null) {
                        entry = playlist.getItem(indexWithinGroup);
                        if (entry != null) {
                            // Uses the same text builder as the share menu. If it yields nothing,
                            // the app name is used instead.
                            String trackDescription = describeTrack(entry);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            trackIntent = new Intent(Intent.ACTION_SEND);
                            trackIntent.setType("text/plain");
                            trackIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else
                            toastMessageId = R.string.error_could_not_get_selected_item;
                    } else
                        toastMessageId = R.string.error_no_playlist;
                    if (trackIntent == null) {
                        Toast.makeText(this, toastMessageId, Toast.LENGTH_LONG).show();
                    } else
                        startActivity(trackIntent);
                }
                return true;
            }
            case 11: {
                if (playlist != null) {
                    entry = playlist.getItem(indexWithinGroup);
                    if (entry != null && entry.isRemote() && !entry.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // distinct, so neither replaces the other.
                        int requestCode = IdGenerator.next();
                        String title = entry.title;
                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", indexWithinGroup);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio150727_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }
                        // Wrapped into the play intent, so the audio service can reload this
                        // playlist from its file when the download finishes.
                        Intent onPlaylistLoadIntent = Audio150727_PlaylistManager.createLoadIntent(this, "Audio150727_playlist.json");
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), onPlaylistLoadIntent, 0));
                        PendingIntent onDownloadCompletePendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (onDownloadCompletePendingIntent != null) {
                            if (cacheService != null) {
                                // A bound cache service gets a direct call. Otherwise a DOWNLOAD
                                // intent carries the URI and the autoplay PendingIntent.
                                cacheService.download(entry.uri, false, true, onDownloadCompletePendingIntent);
                            } else {
                                Intent download = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.obvavik.shelat.extra.FROM_URI", entry.uri);
                                download.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                download.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", onDownloadCompletePendingIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio150727");
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            case 12: {
                if (playlist != null) {
                    entry = playlist.getItem(indexWithinGroup);
                    if (entry != null && entry.isRemote() && !entry.type.isLiveStream()) {
                        // Without a bound cache service, the DOWNLOAD intent is started in the
                        // tail with autoplay off.
                        if (cacheService == null) {
                            trackIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            trackIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", entry.uri);
                            trackIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                        } else
                            cacheService.download(entry.uri);
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && cacheService != null) {
                    entry = playlist.getItem(indexWithinGroup);
                    if (entry != null) {
                        cacheService.cancelDownload(entry.uri);
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    entry = playlist.getItem(indexWithinGroup);
                    if (entry != null) {
                        if (cacheService == null) {
                            trackIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            trackIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", entry.uri);
                        } else
                            cacheService.deleteDownload(entry.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(indexWithinGroup);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio150727");
                return true;
            }
            case 16: {
                // Pause and stop act only when the long-pressed row is the current track of this
                // playlist inside the service. Any other row does nothing.
                boolean isPlayingPlaylist = false;
                if (audioService != null && playlist != null) {
                    isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isPlayingPlaylist) {
                        isPlayingPlaylist = playlist.isCurrentIndex(indexWithinGroup);
                    }
                }
                if (isPlayingPlaylist) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    trackIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                }
                break;
            }
            case 17: {
                boolean isPlayingPlaylist = false;
                if (audioService != null && playlist != null) {
                    isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isPlayingPlaylist) {
                        isPlayingPlaylist = playlist.isCurrentIndex(indexWithinGroup);
                    }
                }
                if (isPlayingPlaylist) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    trackIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                }
                break;
            }
            // Restart seeks to zero if the row is the current track. The cache's stored progress
            // for that URI is reset either way, as long as the cache service is bound, and the
            // rows are redrawn.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(indexWithinGroup);
                    boolean updateList = false;
                    if (isPlayingPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(indexWithinGroup), 0);
                        }
                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(indexWithinGroup), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Shared tail for groups that built a service intent instead of calling a bound service.
        if (trackIntent != null) {
            startService(trackIntent);
        }
        return true;
    }

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;

    /**
     * The item id is set to the playlist position so onContextItemSelected can look the track up
     * again. The info entry appears only for a present item, and the ringtone entry only on
     * devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUPID_PLAYLIST, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUPID_TRACK, position, 0, R.string.audio_context_menu_ringtone);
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

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The cache
     * task is cancelled, and both services are unbound together with their flags reset. The
     * receivers are removed, and the cached views are dropped so the next start looks them up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio150727_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBindRequested also covers binds whose connection never arrived, so a pending bind
        // is still released.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            cacheServiceBound = false;
            serviceBound = false;
            serviceBindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array rather than code.
        String[] lev1_names = getResources().getStringArray(R.array.activity_000_classes);
        return lev1_names;
    }

    /**
     * Share is pinned to the bar when enabled, and removed otherwise. The refresh item is kept
     * only when needRefresh is set, and a spinner requested earlier starts now. The superclass
     * overload then receives the inflater and the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleModeMenu = shuffle.getSubMenu();
            if (shuffleModeMenu != null) {
                int shuffleModeId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                } else
                    shuffleModeId = R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleModeMenu.findItem(shuffleModeId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatModeMenu = repeat.getSubMenu();
            if (repeatModeMenu != null) {
                int repeatModeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so the reload can
                // restore it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio150727");
                retVal = true;
                break;
            }
            // The shuffle options leave retVal false, so the superclass also sees these items.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String toastMessage = null;
                setShuffleMode(shuffleMode, toastMessage);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastMessage = null;
                setShuffleMode(shuffleMode, toastMessage);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                    retVal = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                    retVal = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                    retVal = true;
                }
                break;
            }
            // Uses the service's now-playing text, skipping the no_track text, followed by a space
            // and the current item's URI. When the service has no track, it uses the shown
            // playlist's current item through describeTrack. When both yield nothing, it falls
            // back to the app name.
            case R.id.share: {
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                retVal = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;
            }

        }
        if (retVal)
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * The index is set first, then the item is looked up through the adapter. If no item is found,
     * nothing is sent. The shown playlist always replaces the service's before PLAY. Nulling the
     * title view makes updateSeekBar take the service's now-playing text. Without a live binding,
     * the same PLAY intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
