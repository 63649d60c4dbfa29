/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is built
 * straight from resource arrays, or, when Playlist.isExpandable says so, it is loaded, expanded
 * and saved by Audio89685_PlaylistManager. That manager hands lists over through its static
 * getLastPlaylist/setLastPlaylist slot and reports back through local broadcasts. Playback state
 * returns through AudioServiceReceiver broadcasts and a once-a-second progressUpdater.
 * Context-menu actions set a track as a ringtone, notification or alarm sound after permission
 * checks, share it, show a track-info dialog, or drive downloads through AudioCacheService.
 * onStart binds both services and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters, so the two calls must stay paired.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks;
 * refreshList passes this instance three times when it builds the adapter.
 */
public class Audio89685 extends AndromoActivity
        implements android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Codes 1 to 3 serve twice: as permission-request codes, and as the selector that
     * setSoundWithPermission and onRequestPermissionsResult map to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private final static int REQUEST_RINGTONE_PERMISSION = 1;
    private final static int REQUEST_NOTIFICATION_PERMISSION = 2;
    private final static int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Result code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it before resuming the stored sound request.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable queries it with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A reference to the local AudioService.
     */
    private AudioService audioService;
    /**
     * Flag indicating whether this activity has bound to the AudioService.
     */
    private boolean serviceBound = false;
    /**
     * Flag indicating whether this activity has told the Android system to start the AudioService.
     */
    private boolean serviceStarting = false;
    /**
     * Set by cacheConnection once AudioCacheService binds. Context-menu download actions call it
     * directly when it is non-null, and otherwise start the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so that a running reconciliation pass stops at its next
     * isCancelled check.
     */
    private PlaylistCacheTask cacheSyncTask;
    /**
     * True when the track resources need expanding through the playlist manager. It decides
     * whether onStop saves the list and whether onRestart reloads it, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first refreshList or service connection that finds both a playlist and a
     * service starts track 0; onCreate resets it to false.
     */
    private boolean playFirstOnConnect;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * These flags gate both the context-menu entries offered and the handling of their selection
     * in onContextItemSelected. shareInMenu decides whether the options menu keeps its share
     * action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    private MetadataTask setupTask;
    /**
     * Created with the no-argument constructor during construction, so it is bound to the main
     * thread's looper; posted runnables therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int swatchColor;
    /**
     * Holds a sound request across the permission dialogs, the settings screen and activity
     * recreation; -1 means nothing is pending. pendingPermissionType carries the list position of
     * the chosen track, not a permission kind.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each tick flips the elapsed-time label between visible and invisible, which gives the paused
     * state its flashing time. It is started when playback is paused on this list and stopped
     * through stopBlink or onDestroy.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily in setCurrentTime, so it can still be null when the
            // blinker first fires.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed by refreshList or onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * One Toast is reused so that a new message replaces the previous one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Mirrors the text last put in the title view. Other code compares it against the no_track
     * string to decide whether the title needs refreshing or clearing, and it is saved in the
     * instance state.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Remembers that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    private boolean blinkVisible = false;
    boolean showingTrackInfo;
    /**
     * Both start as translucent white (ARGB 0xdfffffff) until applyColors replaces them with theme
     * or swatch colors. normalColor tints the main controls and activeColor tints the shuffle and
     * repeat indicators.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    /**
     * -1 until onCreate resolves it through AppUtils; share falls back to the app name built from
     * it.
     */
    int appNameResId = -1;
    /**
     * Contents of the track-info dialog (id 2), filled by setTrackInfo and read by
     * onPrepareDialog. They are written to the instance state so a rotated dialog shows the same
     * text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null only while a load is pending, and it is
     * saved as "GettingTrackInfo" so that a recreated activity starts the load again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask loaderTask;

    /**
     * Builds the context menu for a track in the list.
     *
     * @param position The position of the item in the list that was long clicked.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Rejects stale or out-of-range positions, so an empty or missing playlist yields a menu
        // with no entries. Every entry stores the position as its item id, and
        // onContextItemSelected reads it back as the track index; the group id picks the action (1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info).
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists, because that action needs the
                // item for the dialog title and for loading.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone assignment is offered only on devices whose TelephonyManager reports a
            // phone type; setAsSound repeats that check.
            if (ringtoneAllowed && hasCellular()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Formats a share line as the title followed by the album, artist and year that are non-empty,
     * comma-separated in parentheses. For example title "Song", album "Live", no artist, year
     * "1999" gives "Song (Live, 1999)". Remote items get their uri appended after a space. The
     * result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String track = audioItem.title;

            if (track != null && track.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean needsParens = hasAlbum || hasArtist || hasYear;
                // Records whether a field has already been written, so a comma goes only between
                // fields and never before the first one.
                boolean needsComma = false;

                if (needsParens) {
                    nowPlayingText = track;
                    nowPlayingText += " (";

                    if (hasAlbum) {
                        nowPlayingText += album;
                        needsComma = true;
                    }

                    if (hasArtist) {
                        if (needsComma) {
                            nowPlayingText += ", ";
                        }

                        nowPlayingText += artist;
                        needsComma = true;
                    }

                    if (hasYear) {
                        if (needsComma) {
                            nowPlayingText += ", ";
                        }

                        nowPlayingText += year;
                        needsComma = true;
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = track;
                }

                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the request first so that the asynchronous permission paths know which sound and
     * track to apply. With storage access already granted it acts at once and clears the pending
     * pair. Otherwise it requests WRITE_EXTERNAL_STORAGE, either directly or after a rationale
     * dialog, and the work resumes in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(final int requestCode, final int permissionType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = permissionType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for an explanation when the user has denied the permission before.
            // The request is then sent only if the user presses OK in the rationale dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode rather than the parameter, so
                                // the result callback maps to the same sound type.
                                ActivityCompat.requestPermissions(Audio89685.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // Declining or dismissing clears the pending pair, so a later settings
                            // result or recreation cannot replay this request.
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A request code outside the three sound codes sets nothing, but the pending pair is
            // still cleared below.
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setAsSound(permissionType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_PERMISSION:
                    setAsSound(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_PERMISSION:
                    setAsSound(permissionType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the file name and
     * a maximum age in milliseconds. onCreate passes a day normally and 0 when it is restoring a
     * dialog or pending playback. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and NOT_LOADED falls back to expandPlaylist.
     */
    private void requestPlaylistLoad(long expireMillis) {
        Intent loadIntent = new Intent("com.obvavik.shelat.Audio89685.PlaylistManager.action.LOAD",
                null, this, Audio89685_PlaylistManager.class);

        String fileName = "Audio89685_playlist.json";

        loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);

        startService(loadIntent);
    }

    private void setTrackInfo(AudioItem audioItem, TrackInfo2 result) {
        String shoutcast;

        // TrackInfo2.empty() stands for "no metadata". Such a result shows only the title and
        // description.
        if (result != null && result != TrackInfo2.empty()) {
            // The platform separator is used so that the title and status lines break correctly in
            // the dialog's TextView.
            String lineSeparator = System.getProperty("line.separator");

            // A song title reported by the metadata is placed after a blank line under the item's
            // own title. Without one, the item title stands alone.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : audioItem.title;

            // Builds five lines: online or offline (any non-zero status counts as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate. Each integer is
            // boxed to fill its format string.
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked on every call, so onPrepareDialog hides those rows
        // for results set here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Final step of a track-info load. It clears loaderTask and trackInfoItem first, so a later
     * save of the instance state does not restart the load. The remaining work is posted to the
     * main-thread handler: remove the progress dialog (3), fill the fields, reset the scroll and
     * show the info dialog (2).
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 result) {
        loaderTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog entirely rather than just hiding
                    // it, so the next showDialog(3) builds it again.
                    removeDialog(3);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL tints the icon with activeColor and SHUFFLE tints it with normalColor. This is
     * how the two states are told apart, since only SEQUENTIAL and the default case set the
     * drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton sh = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (sh != null) {
            int filterColor = activeColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    sh.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    filterColor = activeColor;
                    break;

                case SHUFFLE:
                    filterColor = normalColor;
                    break;

                default:
                    sh.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    filterColor = activeColor;
                    sh.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            sh.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, persists it and
     * optionally toasts. The menu path passes null text, so it shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity list the service list is always reshuffled. Otherwise it is
                // reshuffled only when hasSameOrder reports that its order differs from the list
                // just shuffled above.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name and read back with valueOf in getSavedShuffleMode. Renaming
                // a ShuffleMode constant would make that valueOf throw IllegalArgumentException
                // for values already saved.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new value is on disk before the toast
                // appears or the menu is rebuilt.
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * OFF shows the plain repeat icon in activeColor. ONE_TRACK shows the repeat-one icon in
     * normalColor. ALL_TRACKS shows the plain icon, and the closing setColorFilter applies
     * normalColor after the primary-color filter set in that case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int filterColor = activeColor;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    filterColor = activeColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    filterColor = normalColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    filterColor = normalColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    filterColor = activeColor;
                    repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first so that the current track's behaviour changes immediately; then
     * the local list, the icon, the stored preference and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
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
                // Saved under "REPEAT_MODE" in the shared "AudioActivity" file, the same file
                // getSavedRepeatMode reads. The enum-name rule of the shuffle key applies here
                // too.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back-press and outside-touch dismissal, which fire no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and its playlist matches this
        // activity's; playback of another list leaves the play button visible.
        boolean playing = isPlaying && isPlayingThisPlaylist();

        // The buttons are looked up lazily and cached, so this works both before and after
        // onCreate has found them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Restored from and saved to the instance state under "LastBad7Html"; isNewHtml compares
     * candidate uris against it.
     */
    volatile String lastHtml;

    /**
     * Returns false for null. Otherwise it returns true unless the value equals lastHtml; for
     * example, with lastHtml null any non-null uri counts as new.
     */
    private boolean isNewHtml(String newHtml) {
        boolean newSource = false;

        if (newHtml != null) {
            newSource = !newHtml.equals(lastHtml);
        }

        return newSource;
    }

    /**
     * Used when the app may not change system settings (API 23 and later). The dialog's OK opens
     * the system write-settings screen, and onActivityResult resumes the stored request when the
     * user returns with access granted.
     */
    private void requestWriteSettings(final int requestCode, final int permissionType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = permissionType;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri makes the settings screen open on this app's own toggle
                        // rather than on a list of apps.
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                buttonListener, cancelListener);
    }

    /**
     * Hands a freshly loaded playlist to the AudioService, keeping the current track when the
     * service is already playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a loaded list. When the service holds no
        // playlist, the new list is simply handed over below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparisons that follow.
                Playlist.prepare();

                // Both callers in PlaylistManagerReceiver assign playlist to the new list before
                // calling, so this compares the service's list with the new one. When they are
                // equal, no index remapping is needed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // If the service is playing some unrelated list, the method returns without
                    // handing over, so the other list keeps playing undisturbed.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if it still points at the item being
                    // played. Otherwise the playing item is searched for in the new list, first by
                    // item and then by uri. For example, a track at index 3 of the old list that
                    // now sits at 5 sets the current index to 5.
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

                    // An index of -1, or one past the end, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's player state so that the list rows render the right playing
                // or paused marker.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use and then
     * reused.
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
     * Despite its name, the argument is a foreground color; onToolbarSwatchReady passes its
     * textColor. -1 means derive the color from the toolbar theme's primary text color. The int -1
     * is also opaque white (0xFFFFFFFF), so that exact color is treated as no color. If the theme
     * attribute is missing, normalColor keeps its previous value.
     */
    private void applyColors(int bgColor) {
        if (bgColor == -1) {
            int textTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (textTheme != 0) {
                bgColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, textTheme));     // use the foreground color associated with this theme

                normalColor = bgColor;
            }
        } else {
            normalColor = bgColor;
        }

        // activeColor starts equal to normalColor and is replaced by the theme's secondary text
        // color when the toolbar theme resolves. normalColor is passed as the fallback.
        activeColor = normalColor;

        int textTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (textTheme != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, textTheme), normalColor);
        }

        ImageView imageButtonImage;
        TextView textView;

        // Playback buttons and time labels take normalColor. The shuffle and repeat indicators
        // take activeColor, which updateShuffleIcon and updateRepeatIcon later vary per mode.
        imageButtonImage = (ImageView) findViewById(R.id.play);

        if (imageButtonImage != null) {
            imageButtonImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageButtonImage = (ImageView) findViewById(R.id.pause);

        if (imageButtonImage != null) {
            imageButtonImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageButtonImage = (ImageView) findViewById(R.id.prev);

        if (imageButtonImage != null) {
            imageButtonImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageButtonImage = (ImageView) findViewById(R.id.next);

        if (imageButtonImage != null) {
            imageButtonImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageButtonImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageButtonImage != null) {
            imageButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButtonImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageButtonImage != null) {
            imageButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Needs mounted external storage and a valid track. Live streams are refused, as is the
     * ringtone type on devices without a phone radio. The copying itself runs in
     * SetRingtoneService, which receives the item, the playlist's asset folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // typeName throws IllegalArgumentException for any type other than the
                        // three RingtoneManager constants; every caller here passes one of those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent service = new Intent(this, SetRingtoneService.class);

                    service.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
                    service.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(service);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the activity's cursor, then hands the whole playlist to the service and starts it with
     * TRACK_INDEX. startService keeps playback running after this activity unbinds. Auto-resume is
     * disabled and startPosition reset so the track starts from the beginning. Without a bound
     * service nothing is played.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Relies on recyclerView, which onCreate sets. The adapter, not the playlist, supplies the
        // item, so a position the adapter does not know plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);

                startService(playIntent);

                // Clearing the cached title view makes updateSeekBar treat the title as missing
                // and refill it from the service's now-playing text.
                titleView = null;

                // When not yet bound, the play intent is also used to bind. updateSeekBar then
                // runs from onServiceConnected instead of here.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Produces "audio_event" from the lower-cased literal.
     */
    private static String eventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @SuppressWarnings("deprecation")
    private String typeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resourceId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved instance state still
     * carries the latest title.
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
     * Seeds the manager's static slot with an empty playlist that carries this list's id, source,
     * current modes and owner class. It then asks the manager to expand the resource arrays into
     * it and save the result to the JSON file. The refresh spinner shows until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.obvavik.shelat.Audio89685.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio89685_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Uses the same id as the list onCreate builds from resources, so both paths describe the
        // same playlist.
        playlistBuilder.id = "Audio89685/playlist_31";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();

        Audio89685_PlaylistManager.setLastPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio89685_track_files);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio89685_track_titles);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio89685_track_descriptions);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio89685_track_types);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio89685_playlist.json");
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards. It restores the saved scroll position and then may start playback.
     * Playback starts only when both a playlist and a service exist; otherwise autoPlayTrack stays
     * pending for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio89685));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Starts the requested track only if the service is stopped, or paused on a
                // different list. A pause on this same list is left for the user to resume, and
                // the request is consumed either way.
                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // Returning here skips the reset below, which only matters once an auto-play
                // request has been handled.
                return;
            }

            playFirstOnConnect = false;
        }
    }

    /**
     * A named file shared by every activity that uses this name. It holds the shuffle and repeat
     * modes, separate from the per-activity getPreferences file that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value defaults to OFF, so the playlist, service and OFF fallbacks apply only if
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a current
            // constant name.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to the top (0), and
     * scrolls there without animation.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list; that case is stored as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (i == -1) {
                i = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", i);

                    if (playlist != null) {
                        // The player state and current track are written in the same commit as the
                        // scroll index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Is true whenever the service holds a list that matches this one, whether playing, paused or
     * stopped. Most UI updates from the service are gated on it, so a different list playing
     * elsewhere leaves this screen untouched.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Called when the user selects a different track from the list.
     *
     * @param position The position of the item in the list that was clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            eventName();
            getActivityTitleForAnalytics();

            Analytics.logEvent("Audio", "Play", "Audio89685");
        }
    }

    /**
     * Before API 23 (M) there is no runtime check for this, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * PHONE_TYPE_NONE marks devices without a phone radio. When TelephonyManager is unavailable
     * the device is assumed to have one.
     */
    @SuppressWarnings("deprecation")
    private boolean hasCellular() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;

        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view becomes a progress layout immediately. Otherwise
     * the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean save = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            save = false;
        }

        progressWhenReady = save;
    }

    /**
     * Restores the plain refresh icon by clearing the action view and drops any remembered
     * request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * Refreshes the whole playback bar from the service. When the service holds this list it sets
     * the range, position, times, title and buttons, and it restarts the once-a-second updater
     * while playing. When it does not, the bar is disabled and reset to 0:00 with the no_track
     * title. The seek bar is looked up on every call because onStop clears it.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The duration becomes the seek bar's maximum, so progress values are in the
                    // same units as getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is unknown or shows the no-track
                    // placeholder, so error text or live metadata already shown is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionText;

                    // Both position and duration use -1 for "unknown", which is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTime(positionText);

                    int duration = audioService.getDuration();
                    String durationText;

                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    } else {
                        durationText = "0:00";
                    }

                    setTotalTime(durationText);

                    if (audioService.isPlaying()) {
                        // The updater is posted on the seek bar, so it runs on the UI thread; it
                        // reposts itself only while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed anew on each refresh; it keeps no state beyond the
                // activity's fields.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser excludes the progress set by the updater and the broadcasts, so
                        // only a drag by the user seeks the service. The time label follows the
                        // drag even when the service plays another list, although then no seek is
                        // sent.
                        boolean serviceReady = fromUser && audioService != null;

                        if (serviceReady) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Redrawing the rows clears any playing or paused marker once the service no
                // longer plays this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the AudioService instance through the binder's serviceRef. On connection it
     * refreshes the bar, starts the blinker if paused on this list, and reconciles playlists. If
     * the service's list matches, the activity adopts that same object, so cursor moves in either
     * are seen by both; if the service has no list or an empty one, it gets this one. Pending
     * auto-play and the mode icons are handled last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service list counts as having none, so it is replaced rather than
                // compared.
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

                // A specific auto-play track takes precedence over playing the first track, and
                // both requests are cleared once acted on.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the cache service is pointed at "audio_cache.dat" and asked to merge and
            // delete "Audio89685_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio89685_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears setupTask along with the bound flag.
            cacheBound = false;
            setupTask = null;
        }

    };

    /**
     * Polls the service's position and reposts itself every 1000 ms for as long as the service
     * reports playing, so pausing or stopping ends the chain. updateSeekBar and a Playing
     * broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        // A position of -1 is passed through; ProgressBar clamps progress into its
                        // range, so the bar rests at its minimum while the label reads 0:00.
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The list travels through the manager's static slot instead of the intent, so setLastPlaylist
     * must run before the service handles SAVE.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.obvavik.shelat.Audio89685.PlaylistManager.action.SAVE",
                null, this, Audio89685_PlaylistManager.class);

        saveIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio89685_playlist.json");
        Audio89685_PlaylistManager.setLastPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Stopping the blinker may leave the time label hidden mid-blink, so it is made visible again.
     * Nothing happens until the label has been looked up.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title comes from the activity-title resource.
        return getString(R.string.Audio89685_activity_title);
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
        Resources resources = getResources();

        return resources.getStringArray(R.array.activity_000_classes);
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
     * Return from the write-settings screen. If access is now granted and a request is still
     * pending, the storage-permission step resumes with the same request code and track index;
     * otherwise the pending pair is dropped. Every result still reaches the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service as started-service
     * intents. Previous and next go to the service only when it holds this list; otherwise they
     * just move the local cursor and redraw the rows. Shuffle toggles between two modes and repeat
     * cycles through three.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play re-hands the activity's list to the service and resumes at its current
                    // index, or 0 without a list. PLAYER_TYPE is sent as 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist
                            .getCurrentIndex()
                            : 0);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent("Audio", "Play", "Audio89685");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());

                    startService(prevIntent);
                } else if (playlist != null) {
                    // Without service involvement only the highlighted row changes, and nothing
                    // starts playing.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(nextIntent);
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
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming the new
                // mode.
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
                }
            }
        }
    }

    /**
     * Handles the actions chosen from a track's context menu.
     *
     * @param menuItem The MenuItem object for the item that was selected.
     * @return True if the menu item was handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result;
        // The item id carries the list position, and -1 means no position, which defers to the
        // superclass. The group id selects the action.
        int index = menuItem.getItemId();

        if (index != -1) {
            result = true;
            int id = menuItem.getGroupId();
            AudioItem item;

            Intent shareIntent = null;

            switch (id) {
                // Sound-setting groups 1 to 3 share one flow. When system settings can be written,
                // the storage-permission check runs next; otherwise the write-settings dialog runs
                // first and onActivityResult continues the chain.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_RINGTONE_PERMISSION, index);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE_PERMISSION, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_ALARM_PERMISSION, index);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_PERMISSION, index);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            item = playlist.getItem(index);

                            if (item != null) {
                                // Uses the same formatting as the toolbar share, with an app-name
                                // fallback when the text comes out empty.
                                String nowPlaying = buildNowPlayingText(item);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                // Only records the item and shows the progress dialog; onPrepareDialog for id 3
                // starts the actual load.
                case 6:
                    if (playlist != null) {
                        item = playlist.getItem(index);

                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Download, then play. A PLAY PendingIntent for AudioService carries the index,
                // playlist id, manager prefix and title, plus a nested PendingIntent that reloads
                // this playlist's JSON. The cache service fires it after the download, directly
                // when bound and through a DOWNLOAD intent when not.
                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(index);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. PendingIntents whose
                            // intents differ only in extras are otherwise treated as the same one,
                            // and a later request would reuse the earlier extras.
                            int requestCode = IdGenerator.next();
                            String title = item.title;

                            Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio89685_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio89685_PlaylistManager.newLoadIntent(this,
                                    "Audio89685_playlist.json");
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();

                                Analytics.logEvent("Audio", "Play", "Audio89685");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download without playback; downloadable, non-live items only.
                case 12:
                    if (playlist != null) {
                        item = playlist.getItem(index);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent actionIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                actionIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                startService(actionIntent);
                            } else {
                                audioCacheService.download(item.uri);
                            }
                        }
                    }
                    break;

                // Cancelling requires a bound cache service; without one the selection is ignored.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(index);

                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Both groups simply play the chosen row.
                case 14:
                case 15:
                    playTrack(index);

                    eventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent("Audio", "Play", "Audio89685");
                    break;

                // Pause and stop act only when the row is the current track of the list the
                // service is playing; choosing another row does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                    break;

                // Restarts the row. If it is playing now, the service seeks to 0, and in every
                // case the cached resume position is reset to 0 when the cache service is bound.
                // The rows are redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }

                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            refreshList = true;
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the downloaded file, directly through the bound cache service or with a
                // DELETE intent that starts it.
                case 19:
                    if (playlist != null) {
                        item = playlist.getItem(index);

                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent actionIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                startService(actionIntent);
                            } else {
                                audioCacheService.deleteDownload(item.uri);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Sets up the screen in order: inflate the control bar, wire the buttons and list, restore the
     * saved state, read the auto-play request, then obtain a playlist. The playlist step skips
     * loading when the manager is already busy, since its broadcast will deliver the list. Window
     * details and colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio89685_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(-1);

            View merged = controlsStub.inflate();

            if (merged == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip relayout of the
        // parent.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean startPlayback = false;

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track-info dialog or a pending track-info load being restored marks this start as
            // a restore, which shortens the playlist load's maximum age below.
            startPlayback = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                startPlayback = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The launch intent's track is honored only on a fresh start, so a rotation does not
            // replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is idle the list is obtained now: expandable lists are loaded through
        // the manager and plain ones are built from the resource arrays in place.
        if (!Audio89685_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio89685_track_types, R.array.Audio89685_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Passes a one-day maximum age normally and 0 when restoring a dialog or a pending
                // load.
                requestPlaylistLoad(!showingTrackInfo && !startPlayback ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // This id must stay equal to the one in expandPlaylist so that both paths name the
                // same playlist.
                playlistBuilder.id = "Audio89685/playlist_31";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio89685_track_files, R.array.Audio89685_track_titles,
                        R.array.Audio89685_track_descriptions, R.array.Audio89685_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();

                playlist = playlistBuilder.build();

                refreshList();
            }
        } else {
            // With the manager already busy, expandability is recomputed only on a fresh start,
            // since a restore carries it in the saved state. A running expansion also shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio89685_track_types, R.array.Audio89685_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio89685_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors to take its colors from the toolbar theme until a swatch arrives.
        applyColors(-1);
    }

    /**
     * Builds the two managed dialogs. Id 3 is the spinner shown while track info loads, and id 2
     * is the info view, which onPrepareDialog fills each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the spinner stops the loader and removes the dialog, so a later
                // request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loaderTask != null) {
                            loaderTask.cancel(true);
                            loaderTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its rows and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a later rotation does not
                                // reopen the dialog.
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

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * The share item is forced into the toolbar when shareInMenu is set. The refresh item survives
     * only for expandable lists and is captured so showRefreshAction can swap in the spinner,
     * including a request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        if (shareInMenu) {
            MenuItem item = optionsMenu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument variant with the already inflated menu.
        return super.onCreateOptionsMenu(menuInflater, optionsMenu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker and any info loader, then drops references to the service and pending
     * item.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * A false result forwards the item to the superclass. The repeat items report handled only
     * when a playlist exists. The shuffle items always fall through after being applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        String shareText;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                result = playlist != null;

                if (result) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                result = playlist != null;

                if (result) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                result = playlist != null;

                if (result) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.share:
                // The share text comes from the service's now-playing text plus the uri of a
                // remote track. Without a track in the service, the activity's current item is
                // used, and with neither the app name is used.
                shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();

                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }
                break;

            // Saves the scroll position before the rebuild, since expanding replaces the list.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Audio", "Refresh", "Audio89685");
                break;

            default:
                result = false;
                break;
        }

        // Short-circuits, so the superclass sees only items not handled here.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position, player state and current track whenever the screen leaves the
        // foreground.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Runs every time a managed dialog is shown. For id 2 it fills the info view and hides each
     * heading, separator and text row whose field is empty. For id 3 it starts the loader suited
     * to the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingLine;
                    View contentLine;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    headingLine = trackInfoView.findViewById(R.id.artist_heading);
                    contentLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album and year are blanked by setTrackInfo, so these rows show only
                    // with values restored from a saved state.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }

                        if (contentLine != null) {
                            contentLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }

                        if (contentLine != null) {
                            contentLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingLine = trackInfoView.findViewById(R.id.album_heading);
                    contentLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }

                        if (contentLine != null) {
                            contentLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }

                        if (contentLine != null) {
                            contentLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingLine = trackInfoView.findViewById(R.id.year_heading);
                    contentLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }

                        if (contentLine != null) {
                            contentLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }

                        if (contentLine != null) {
                            contentLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                    contentLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }

                        if (contentLine != null) {
                            contentLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }

                        if (contentLine != null) {
                            contentLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingLine = trackInfoView.findViewById(R.id.description_heading);
                    contentLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }

                        if (contentLine != null) {
                            contentLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the view has laid out the new
                                // text, so the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }

                        if (contentLine != null) {
                            contentLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                AudioItem item = trackInfoItem;

                if (item != null) {
                    // Live streams are fetched with StreamInfoTask2 only when isNewHtml says the uri
                    // differs from lastHtml. Otherwise the info is shown with an empty result.
                    if (item.type.isLiveStream()) { // live stream
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            TrackLoadCallbackHandler loadCallback = new TrackLoadCallbackHandler(this, item);
                            StreamInfoTask2 loader = new StreamInfoTask2(loadCallback);

                            loaderTask = loader;
                            loader.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        TrackInfoCallbackHandler getInfoCallback = new TrackInfoCallbackHandler(this, item);

                        // Bundled assets are opened by path, with the playlist folder prefixed
                        // when it is non-empty; for example folder "music" and uri "a.mp3" give
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(getInfoCallback);
                            loaderTask = assetInfoTask;

                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                StringBuilder pathBuilder = new StringBuilder();

                                if (folder != null && !"".equals(folder)) {
                                    pathBuilder.append(folder).append('/').append(fileName);
                                } else {
                                    pathBuilder.append(fileName);
                                }

                                // openFd throws IOException for missing assets and for assets
                                // stored compressed. That path clears the load state and posts
                                // ShowTrackRunnable instead.
                                AssetFileDescriptor assetFile = getAssets().openFd(pathBuilder.toString());
                                assetInfoTask.execute(assetFile);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();

                                loaderTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new ShowTrackRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other non-live item is read through StreamInfoTask using its
                            // uri.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(getInfoCallback);
                            loaderTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no item recorded there is nothing to load, so an error runnable is
                    // posted instead.
                    handler.post(new TrackErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the current modes before
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem playlistModeItem = subMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (playlistModeItem != null) {
                    playlistModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                // OFF, and any mode not listed, keeps the repeat_mode_off default.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(itemId);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingPermissionType holds the track index, which becomes setAsSound's trackIndex.
     * grantResults is empty when the request was interrupted, which counts as a denial. The
     * pending pair is cleared for every request code, including ones handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Coming back to an expandable list re-syncs it from the manager's recorded status: an
     * expanded list is expanded again and a saved one reloaded with a one-day age. Ads are
     * refreshed as well.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio89685_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
     * Every key written here is read back in onCreate under the same name, so renaming one on
     * either side loses that value after a rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingRequestCode", pendingRequestCode);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The offset is read from the live scroll view only while the dialog shows;
                // otherwise the last known trackInfoScrollY is not written.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services unless a bind is done or in flight, and registers the
     * three local receivers. All of these are undone in onStop. The bar is refreshed last so that
     * it reflects any state from before the bind completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            // The flag is set before binding, so a second onStart before the connection arrives
            // does not bind twice.
            serviceStarting = true;

            Intent playIntent = new Intent("com.obvavik.shelat.audio.action.START",
                    null, this,
                    AudioService.class);

            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

            // The START intent only binds here. BIND_AUTO_CREATE creates the service if needed,
            // and playback that must outlive the activity is started separately through
            // startService.
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already held, and onStop nulls it after
        // unregistering, so each start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");

            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio89685.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.obvavik.shelat.Audio89685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio89685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio89685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio89685.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, and cancels the
     * cache pass. It then unbinds, unregisters and drops the cached views, which onStart and the
     * lazy lookups restore.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio89685_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind if bound or a bind is still pending. Clearing serviceStarting as well lets the
        // next onStart begin a fresh bind.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceStarting = false;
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

        // Clearing these forces fresh lookups, and a null titleView also makes updateSeekBar
        // refill the title.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * -1 for darkVibrant means no swatch was found, so the control bar keeps its background; the
     * text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrant, int textColor) {
        if (darkVibrant != -1) {
            swatchColor = darkVibrant;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base class's parameterless setContentView hook.
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for SetRingtoneService's success and error broadcasts; both branches take no action.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the list from the manager's static
     * slot with the saved modes, sync it to the service and refresh the UI. NOT_LOADED falls back
     * to expanding. ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio89685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the list
                // shown until now. A service holding no list counts as the same list, and a
                // missing service never does.
                boolean sameList = true;

                if (audioService == null) {
                    sameList = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
                        sameList = false;
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio89685_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The loaded file's own modes are overridden by the saved preferences, so the
                    // user's choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back at once, so the file reflects the modes and state just
                    // applied.
                    savePlaylist();

                    // sameList can only be true with a non-null service, so the service is never
                    // null here.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio89685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio89685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = true;

                if (audioService == null) {
                    sameList = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
                        sameList = false;
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio89685_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.obvavik.shelat.Audio89685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shelat.Audio89685.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");

                if (text != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant. Statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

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
     * Applies the service's broadcasts to the bar and rows, but only while the service holds this
     * activity's list, so other lists never disturb this screen.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and must match an AudioService.PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                RecyclerView.Adapter adapter;

                switch (state) {
                    case Stopped:
                        // onStop nulls the seek bar, so it is looked up again before resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Clears a real title but leaves the no-track placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button, so the user can interrupt
                        // loading.
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updateSeekBar sets the range and restarts the once-a-second updater for
                        // the new playback.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Every state change redraws the rows so the playing marker follows the service.
                adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Applied only while the seek bar is cached; a missing extra moves it to 0.
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track placeholder. While the service is stopped,
                // non-empty text is blanked unless the title already shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Its onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track states with the files on disk,
     * the network and current playback. It returns whether anything changed, so onPostExecute can
     * redraw the rows on the UI thread. The activity field must be set before execute, because
     * doInBackground dereferences it at once.
     */
    final class PlaylistCacheTask
            extends AsyncTask {

        Audio89685 activity;

        @Override
        protected Object doInBackground(Object[] inputs) {
            Playlist playlist = activity.playlist;
            boolean refreshList = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean isCellular;
                boolean isWebConnected;

                // isCellular holds NetworkState.isWifi(), and the file checks below branch on that
                // value.
                isCellular = NetworkState.isWifi();

                isWebConnected = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so isSameTrack matches no row.
                    AudioItem currentStreamingItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {
                        // Checked before every row so that onStop's cancel(true) ends the pass
                        // early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            CacheItem.CacheState listItemState;
                            boolean isStreamingItem = item.isSameTrack(currentStreamingItem);
                            boolean deleteFile;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem audioCacheItem;

                                audioCacheItem = activity.audioCacheService.getItem(uri);

                                // Pinned entries are marked not downloaded when isCellular is
                                // false, the cache service is gone, no file name is stored, or the
                                // file no longer exists.
                                if (audioCacheItem.pinned) {
                                    deleteFile = !isCellular || activity.audioCacheService == null ||
                                            audioCacheItem.fileName == null ||
                                            audioCacheItem.fileName.length() == 0 ||
                                            !new File(activity.audioCacheService.getPath(audioCacheItem.fileName)).exists();

                                    if (deleteFile) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        refreshList = true;
                                    }
                                } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    deleteFile = isCellular && activity.audioCacheService != null &&
                                            audioCacheItem.fileName != null &&
                                            audioCacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(audioCacheItem.fileName)).exists();

                                    if (deleteFile) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    refreshList = true;
                                }

                                listItemState = audioCacheItem.state;

                                // Queued rows start downloading once online, but only for
                                // downloadable, non-live items.
                                if (isWebConnected && listItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((listItemState == CacheItem.CacheState.PLAYING ||
                                        listItemState == CacheItem.CacheState.STREAMING)) {
                                    if (!sameList || !isStreamingItem) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            // The current track's cache state follows playback: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED when
                            // paused. Any other state skips the row.
                            if (sameList && isStreamingItem) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState cacheState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        audioCacheService = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }
                                }

                                audioCacheService.setState(uri, cacheState);
                                refreshList = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and downloaded reconciliation runs, since
                    // there is no current track to mark.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean deleteFile;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem audioCacheItem;

                                audioCacheItem = activity.audioCacheService.getItem(uri);

                                if (audioCacheItem.pinned) {
                                    deleteFile = !isCellular || activity.audioCacheService == null ||
                                            audioCacheItem.fileName == null ||
                                            audioCacheItem.fileName.length() == 0 ||
                                            !new File(activity.audioCacheService.getPath(audioCacheItem.fileName)).exists();

                                    if (deleteFile) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        refreshList = true;
                                    }
                                } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    deleteFile = isCellular && activity.audioCacheService != null &&
                                            audioCacheItem.fileName != null &&
                                            audioCacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(audioCacheItem.fileName)).exists();

                                    if (deleteFile) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Autoboxed to Boolean, which onPostExecute unboxes.
            return refreshList;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object input) {
            // A cancelled pass or an unchanged list leaves the rows as they are.
            boolean refreshList = (Boolean) input;
            RecyclerView.Adapter adapter;

            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
