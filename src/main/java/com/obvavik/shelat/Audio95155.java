/*
 * Drives a playlist screen: it builds or loads a playlist, lists its tracks, and sends play,
 * pause, seek, repeat and shuffle requests to a bound AudioService while mirroring that service's
 * state through local broadcasts. A second bound AudioCacheService handles downloads.
 * Audio95155_PlaylistManager loads, expands and saves the playlist and reports back by broadcast,
 * with its static current playlist used as the handoff between the two sides. Services are bound
 * and receivers registered in onStart and released in onStop, and the service fields are filled
 * only when a connection arrives. Track-info dialogs and pending permission actions survive
 * recreation through the saved-instance bundle.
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
 * Implements the playlist adapter's click and context-menu callbacks, so row taps and long-presses
 * arrive in onItemClick and onCreateItemContextMenu with the row's playlist index.
 */
public class Audio95155 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog. Preparing the progress dialog (3) starts the metadata lookup, and
     * the info dialog (2) replaces it once results arrive.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone, notification or alarm action held in the pending fields.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Created with the activity, so posted runnables run on its main thread; track-info callbacks
     * post here before they touch dialogs or views.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private String statusText;
    private boolean playlistExpandable;
    /**
     * Set when a non-configuration instance is retained, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Deferred flag: showRefreshProgress sets it when no refresh menu item exists yet, and
     * onCreateOptionsMenu replays the spinner once the item has been created.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist can be expanded; onCreateOptionsMenu keeps the Refresh item only
     * while it holds.
     */
    private boolean needRefresh;
    private MetadataTask setupTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means not yet resolved; onCreate looks it up once, and share text falls back to the app
     * name it points to.
     */
    int appNameResId = -1;
    private int swatchColor;
    /**
     * Kept only while needRefresh is true; showRefreshProgress and hideRefreshProgress swap its
     * action view.
     */
    private MenuItem refreshMenuItem;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true in onServiceConnected. serviceStarting marks a bind that has already
     * been requested, so onStart and playTrack do not bind twice before the connection arrives.
     * onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When true, the first track starts once the service connects or the playlist view refreshes;
     * onCreate clears it.
     */
    private boolean playFirstOnConnect;
    /**
     * Hold a sound action type (1 ringtone, 2 notification, 3 alarm) and the playlist index it
     * targets while a permission prompt is outstanding; -1 in both means nothing is pending. Both
     * are saved in the instance state so a recreated activity can still finish the action.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    private Toast toast = null;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Tint colours recalculated by applyThemeColors. In the icon code, normalColor marks an
     * enabled repeat or shuffle and activeColor marks the off state.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;

    /**
     * Switches that gate which context-menu entries are offered and acted on; all of them start
     * enabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Track index to start automatically, read from EXTRA_AUTOPLAY_TRACK only on a fresh launch.
     * -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Performs a ringtone, notification or alarm assignment once WRITE_EXTERNAL_STORAGE is
     * granted. The action type and item index go into the pending fields first, because a
     * permission request finishes later in onRequestPermissionsResult, which reads them back. The
     * action type doubles as the permission request code, so cases 1 to 3 there line up with the
     * cases below.
     */
    private void applySoundAction(int actionType, int itemIndex) {
        pendingRequestCode = actionType;
        pendingPermissionType = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, the explanation dialog runs first and only
            // its OK button issues the request; Cancel or dismissal drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio95155.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the request goes out directly; the pending fields set
                // above stay in place for the result callback.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionType);
            }
        } else {
            // Permission is already held, so the action runs now and the pending fields are
            // cleared; an unknown action type does nothing.
            switch (actionType) {
                case 1:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Builds the share text for one item. A title gains a parenthesised list of whichever of
     * album, artist and year are non-empty, joined by ", ". For example, title "Song", album
     * "Live", no artist and year "1999" give "Song (Live, 1999)". Remote items get their URI
     * appended after a space. With no title the URI alone is used, and a null item leaves the text
     * empty. The result always goes through the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // For a remote item the URI follows the built title, e.g. "Song (Live, 1999)" then
                // a space then the URI.
                if (item.isRemote()) {
                    listeningTo = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    listeningTo = title;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Lower-cases the fixed prefix and appends "_event", giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Context-menu item ids are playlist indexes, and group ids select the command. Groups 1 to 4
     * are the sound and share actions added in onCreateItemContextMenu, 6 is track info, and 11 to
     * 19 are cache and playback commands. An id of -1 goes to the superclass, as does any unknown
     * group in the inner switch; everything else reports the selection as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                Intent intent = null;
                switch (group) {
                    case 1:
                        if (ringtoneAllowed) {
                            // Assigning a sound needs both system write-settings access and
                            // storage permission. Without write-settings access, the dialog sends
                            // the user to system settings and onActivityResult resumes the action.
                            if (canWriteSettings()) {
                                applySoundAction(1, index);
                            } else {
                                showWriteSettingsDialog(1, index);
                            }
                        }
                        break;

                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                applySoundAction(2, index);
                            } else {
                                showWriteSettingsDialog(2, index);
                            }
                        }
                        break;

                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                applySoundAction(3, index);
                            } else {
                                showWriteSettingsDialog(3, index);
                            }
                        }
                        break;

                    case 4:
                        if (shareAllowed) {

                            // Share uses the selected row rather than the playing track. An empty
                            // text falls back to naming the app, and nothing is started when the
                            // item or the playlist is missing.
                            if (playlist != null) {
                                AudioItem shareItem = playlist.getItem(index);
                                if (shareItem != null) {
                                    String listeningTo = buildListeningText(shareItem);
                                    if (listeningTo.length() == 0) {
                                        listeningTo = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, appNameResId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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

                    default:
                        // Cache and playback commands
                        switch (group) {

                            // Play after caching: the PLAY request for this index is wrapped in a
                            // PendingIntent and handed to the cache service together with the
                            // autoplay flag. Live streams and non-downloadable items are ignored.
                            case 11:
                                if (playlist != null) {
                                    AudioItem playItem = playlist.getItem(index);
                                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                                        // A fresh request code keeps each PendingIntent distinct,
                                        // since PendingIntents that differ only in their extras
                                        // would otherwise be matched to an existing one and
                                        // reused.
                                        int requestCode = IdGenerator.next();
                                        Playlist pl = playlist;

                                        String title = playItem.title;
                                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null,
                                                this, AudioService.class);
                                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                                        if (pl != null) {
                                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", pl.id);
                                        }
                                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio95155_PlaylistManager.getPrefsPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                                        }

                                        // The playlist manager's load intent for this screen's
                                        // playlist file travels inside the play request as its own
                                        // PendingIntent.
                                        Intent loadIntent = Audio95155_PlaylistManager.createLoadIntent(this,
                                                "Audio95155_playlist.json");
                                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                        PendingIntent playPendingIntent = PendingIntent.getService(
                                                this, requestCode, playIntent, 0);

                                        // With the cache service bound the download is requested
                                        // directly; otherwise the same download is requested by
                                        // starting the service with the autoplay extras.
                                        if (playPendingIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(playItem.uri, false,
                                                        true, playPendingIntent);
                                            } else {
                                                Intent serviceIntent = new Intent(
                                                        "com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                                serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", playItem.uri);
                                                serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                                serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT",
                                                        playPendingIntent);
                                                startService(serviceIntent);
                                            }
                                            trackAnalyticsEvent("Play");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;

                            // Download only, without autoplay, with the same filtering of live
                            // streams and non-downloadable items as case 11.
                            case 12:
                                if (playlist != null) {
                                    AudioItem downloadItem = playlist.getItem(index);
                                    if (downloadItem != null && downloadItem.isDownloadable()
                                            && !downloadItem.type.isLiveStream()) {
                                        if (audioCacheService == null) {
                                            Intent serviceIntent = new Intent(
                                                    "com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", downloadItem.uri);
                                            serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                            startService(serviceIntent);
                                        } else {
                                            audioCacheService.download(downloadItem.uri);
                                        }
                                    }
                                }
                                break;

                            // Cancelling needs the bound cache service; nothing happens while it
                            // is not connected.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem cancelItem = playlist.getItem(index);
                                    if (cancelItem != null) {
                                        audioCacheService.cancelDownload(cancelItem.uri);
                                    }
                                }
                                break;

                            // Both ids play the chosen index at once through playTrack.
                            case 14:
                            case 15:
                                playTrack(index);
                                trackAnalyticsEvent("Play");
                                break;

                            // Pause and stop act only when the service is on this playlist and the
                            // index is its current track. startPosition is zeroed and auto-resume
                            // turned off before the request goes out, as on the other paths here
                            // that hand a track to the service.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                                break;

                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                                break;

                            // Restart from the beginning. For the current track of this playlist
                            // the player seeks to 0. In every case the cache service's stored
                            // progress for the URI is reset to 0 when that service is bound. The
                            // list is redrawn only if something was reset.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(index), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(index), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;

                            // Deletes the cached file for the item, either directly or through a
                            // DELETE start request when the cache service is not bound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem deleteItem = playlist.getItem(index);
                                    if (deleteItem != null) {
                                        if (audioCacheService == null) {
                                            Intent serviceIntent = new Intent(
                                                    "com.obvavik.shelat.AudioCache.action.DELETE", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", deleteItem.uri);
                                            startService(serviceIntent);
                                        } else {
                                            audioCacheService.deleteDownload(deleteItem.uri);
                                        }
                                    }
                                }
                                break;

                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (playlist != null) {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    pendingItem = trackItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio95155_activity_title);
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
     * Only the write-settings result is handled here. If access was granted and an action is
     * pending, applySoundAction runs it again, and it may still ask for storage permission. If
     * access was refused, the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    applySoundAction(pendingRequestCode, pendingPermissionType);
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
     * Routes the transport controls. Play, pause and stop need the bound service and are ignored
     * without it. Previous and next go to the service when it is playing this playlist; otherwise
     * they only move the playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Apply this playlist to the service before starting playback
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Playback starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    trackAnalyticsEvent("Play");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // resolveRepeatMode returns the current mode and the switch picks its successor,
                // cycling OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode nextMode = resolveRepeatMode();
                switch (nextMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the controls and restores the saved dialog, permission and refresh state. It then
     * obtains a playlist: an expandable one comes from the playlist manager, and any other is
     * built directly from resource arrays. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio95155_activity_title);

        // The controls come from a ViewStub. An inflated id of -1 (View.NO_ID) leaves the inflated
        // root's own id unchanged.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes never resize the list
        // itself, so it can skip a full layout pass.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // Restores saved values. A saved pendingItem means a lookup was interrupted, so it counts
        // as pending track info, and the saved status text goes straight back into the title view.
        if (savedInstanceState != null) {
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
            showingTrackInfo = trackInfoPending;

            lastHtml = savedInstanceState.getString(STATE_LAST_BAD7HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_INFO_TEXT);
            trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_TRACK_STATUS);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only when savedInstanceState is null, so recreation
            // after rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        playFirstOnConnect = false;
        // If the playlist manager is already busy, no new load starts here. The activity waits for
        // the manager's broadcast and shows the spinner only while an expansion runs.
        boolean loading = Audio95155_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            // Whether the playlist is expandable is decided from the track type and file arrays.
            // When it is, needRefresh keeps the Refresh item in the options menu, and the playlist
            // arrives later through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio95155_track_types,
                    R.array.Audio95155_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reuse a cached playlist for up to a day unless track info was being shown
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built from four parallel resource arrays under a fixed id,
                // with the current repeat and shuffle modes and this class as owner, and is shown
                // right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio95155/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio95155_track_files,
                        R.array.Audio95155_track_titles,
                        R.array.Audio95155_track_descriptions,
                        R.array.Audio95155_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // On recreation, playlistExpandable and needRefresh have already come from the bundle,
            // so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio95155_track_types,
                        R.array.Audio95155_track_files);
                needRefresh = playlistExpandable;
            }

            boolean expanding = Audio95155_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Records the display rotation at creation.
        WindowManager wmgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wmgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The activity creates each dialog once per id and caches it until removeDialog. The contents
     * are filled in onPrepareDialog on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog pdialog = new ProgressDialog(this);
                result = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running lookup and forgets the pending
                // item, so the item is no longer saved in the instance state.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (loaderTask != null) {
                            loaderTask.cancel(true);
                            loaderTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:

                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view. Both the OK button and cancellation clear
                // showingTrackInfo.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int item) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Share is pinned to the action bar when shareInMenu holds and removed otherwise. Refresh
     * stays only while needRefresh holds; its item is remembered, and a spinner requested before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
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

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Stops the blinker and cancels any metadata lookup still running. The service reference is
     * dropped because the binding itself ends in onStop.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share text prefers the service's now-playing text, which is ignored when it is the no_track
     * placeholder, plus the URI for remote items. It then falls back to the playlist's current
     * item and finally to the app name. Refresh saves the list scroll first, then asks the manager
     * to rebuild the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.share:
                String listeningTo = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(
                            getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                trackAnalyticsEvent("Refresh");
                handled = true;
                break;

            // Shuffle and repeat choices from the submenus are applied without a toast, since a
            // null prompt skips it.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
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

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playlist state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For track info, each of the artist,
     * album, year, stream and description sections shows its heading, rule and text only when its
     * value is non-empty, and hides all three otherwise. For the progress dialog, it starts the
     * metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null
                                        && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title)
                        );
                    }
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the dialog's content
                            // has been laid out; ScrollView clamps scrollTo to its content size,
                            // so scrolling earlier would land at 0.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:

                // Live streams go to StreamInfoTask2 unless their URL equals lastHtml, the last
                // URL that failed with no status page or bad HTML. Such a URL is shown at once
                // with empty metadata instead of being fetched again.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String currentHtml = audioItem.uri;
                        if (isNewHtml(currentHtml)) {
                            pendingItem = audioItem;
                            // Only the NO_STATUS_PAGE and BAD_HTML error codes are remembered;
                            // other failures leave lastHtml unchanged.
                            Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(TrackInfo2 info) {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                        lastHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            loaderTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }

                    } else {
                        pendingItem = audioItem;
                        // Non-stream items first show their title and description through
                        // showTrackInfo, which clears artist, album and year. The follow-up
                        // runnable is posted to the same handler afterwards, so it runs later and
                        // its tag values are not wiped. removeDialog plus showDialog rebuilds the
                        // dialog so onPrepareDialog picks them up.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(audioItem, TrackInfo2.empty());
                                if (info != null) {
                                    handler.post(new Runnable() {
                                        @Override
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
                        // Bundled assets are opened from the assets folder, prefixed by the
                        // playlist's folder when it has one; folder "music" and URI "a.mp3" open
                        // "music/a.mp3". If opening fails, the pending lookup is cleared, the
                        // progress dialog removed and an error toast shown.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            loaderTask = assetInfoTask;
                            try {
                                String path = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                loaderTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            Toast.makeText(Audio95155.this,
                                                    getString(R.string.error_unable_to_open_file,
                                                            audioItem.uri),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are read from their URI by StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            loaderTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed and an error toast
                    // shown. The removal is posted, so it runs after the dialog being prepared has
                    // appeared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                Toast.makeText(Audio95155.this,
                                        getString(R.string.error_unable_to_get_audio_track),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entry matching the resolved shuffle and repeat
     * modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                MenuItem item;
                Playlist.ShuffleMode mode = resolveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                MenuItem item;
                Playlist.RepeatMode mode = resolveRepeatMode();
                switch (mode) {

                    case OFF:
                    default:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;

                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the action types that applySoundAction used as request codes, and
     * pendingPermissionType carries the item index. A denial simply drops the action. The pending
     * fields are cleared for every code, including those passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(
                            pendingPermissionType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(
                            pendingPermissionType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(
                            pendingPermissionType,
                            RingtoneManager.TYPE_ALARM);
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
     * Returning from the background re-syncs an expandable playlist from the manager's recorded
     * status. EXPANDED triggers a fresh expansion, and SAVED triggers a load that accepts a copy
     * up to a day old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio95155_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Sets retainingInstance while the framework keeps a non-configuration instance across
     * recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. pendingItem is saved only while a lookup runs. The
     * dialog's scroll offset is read from the live view and written only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingRequestCode", pendingRequestCode);

        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD7HTML, lastHtml);
        outState.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TITLE, trackInfoTitle);
        outState.putString(STATE_ALBUM, trackInfoAlbum);
        outState.putString(STATE_ARTIST, trackInfoArtist);
        outState.putString(STATE_YEAR, trackInfoYear);
        outState.putString(STATE_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_INFO_TEXT, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_TRACK_STATUS, statusText);
    }

    /**
     * Reads the player type, binds both services once per start and registers the three local
     * receivers if they are absent.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together here and released together in onStop. serviceStarting
        // prevents a second bind while the first connection is still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcast receiver for AudioService events
        if (audioServiceReceiver == null) {
            // The receivers are registered on LocalBroadcastManager, so only broadcasts sent
            // inside this app's process reach them.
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

        // Broadcast receiver for SetRingtoneService events
        if (ringtoneReceiver == null) {
            IntentFilter rFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            rFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            rFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, rFilter);
            }
        }

        // Broadcast receiver for PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If state of service changed while UI was stopped, make sure UI is in sync
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync task, unbinds both services and unregisters the receivers.
     * titleView and seekBar are nulled so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio95155_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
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
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch of -1 means none was found, so only the accent colours are applied; otherwise the
     * controls bar also gets the swatch as its background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track it is playing. If the
     * service's playlist differs from the screen's and does not match the new one, the service is
     * left untouched. Otherwise the old list's current index is reused when it still points at the
     * service's current item. Failing that, the item is searched in the new list by identity and
     * then by URI; found at 5, index 5 becomes current. The player state is copied over. With no
     * previous playlist, the new one is simply set.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(this.playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                // Try to find it by url
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and to save it
     * afterwards. An empty playlist carrying the id, source, modes and owner is handed over first
     * through the manager's shared current playlist. The spinner shows until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.obvavik.shelat.Audio95155.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio95155_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio95155/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio95155_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio95155_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio95155_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio95155_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio95155_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio95155_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * The same click listener serves both buttons, so callers tell them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(
                cancelListener).create().show();
    }

    /**
     * Hands one playlist item to SetRingtoneService as a ringtone, notification or alarm sound.
     * The checks run in order: external storage must be mounted, a playlist and a valid item must
     * exist, live streams are refused, and a ringtone needs a telephony radio. Each failure shows
     * its own toast and returns.
     */
    private void startSetRingtoneService(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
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
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Supplies the label for the error toasts. Only the three RingtoneManager types are accepted,
     * and any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int stringId;
        switch (type) {

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Spins the refresh item, or records the request in progressWhenReady when the menu has not
     * been built yet.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * True when the bound service's playlist matches this screen's. Most controls and every
     * AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * True for a non-null URL other than lastHtml, the last stream URL whose status page lookup
     * failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Rebuilds the seek bar, time labels, title and play buttons from the service, looking the
     * seek bar up again on each call. When the service is playing this playlist, the bar spans the
     * track duration, a position or duration of -1 shows "0:00", and progressUpdater is scheduled
     * while playing. Otherwise everything resets to the no-track state and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when nothing or the
                    // placeholder is showing, so an error or status text set by a broadcast stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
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
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the player, and only while the service is still on this
                // playlist. Programmatic setProgress calls arrive with fromUser false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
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

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Applies playback broadcasts from AudioService to the controls. The STATE extra must be a
     * PlaybackState name, since valueOf throws on any other value.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react while this screen's playlist is the one in the service
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {

                    // Stopped clears the progress and shows the play button; the title is blanked
                    // unless it already shows the no-track placeholder.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayButtons(false);
                        resetBlinker();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the pause button and resets the elapsed time as soon as
                    // preparation begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing runs a full refresh, which also restarts the one-second progress
                    // updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        resetBlinker();
                        break;

                    // Paused starts the elapsed time blinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinker();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track placeholder. While the service is stopped,
                // any other text is blanked unless the placeholder is already showing.
                String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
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
     * Applies the playlist manager's results. On a load or an expansion, the new playlist replaces
     * the screen's, keeps the screen's repeat and shuffle modes and is merged into the service. A
     * failed load triggers an expansion instead, and an expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is true when a service is bound and either has no playlist or has one
                // matching the current list. It is computed before the playlist is replaced, so it
                // describes the old list.
                boolean playing = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));
                // The screen's current modes are read before the swap and put on the loaded list,
                // overriding the loaded list's own modes.
                Playlist.RepeatMode oldRepeat = resolveRepeatMode();
                Playlist.ShuffleMode oldShuffle = resolveShuffleMode();
                Playlist loadedList = Audio95155_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saved again after merging, so the file holds the merged current index and
                    // the restored modes.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service gets the blinking time back after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeat = resolveRepeatMode();
                Playlist.ShuffleMode oldShuffle = resolveShuffleMode();
                Playlist loadedList = Audio95155_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // Unlike a load, no save follows here, because the expand request already
                    // asked the manager to save after expanding.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.obvavik.shelat.Audio95155.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING needs a
                    // reaction.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(statusString);
                    switch (pStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIcon(resolveShuffleMode());
        updateRepeatIcon(resolveRepeatMode());
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum acceptable
     * age in milliseconds; PlaylistManagerReceiver handles the outcome.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.obvavik.shelat.Audio95155.PlaylistManager.action.LOAD", null,
                this, Audio95155_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio95155_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Looks the label up once and caches it; nothing is set when the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * OFF uses the plain repeat icon in activeColor, ALL_TRACKS the same icon in normalColor, and
     * ONE_TRACK the repeat-one icon in normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch (repeatMode) {
                case OFF:
                    iconView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iconView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iconView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored repeat mode from getPrefs and defaults to OFF. setRepeatMode stores the
     * enum name, so valueOf can parse it back.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(STATE_REPEAT,
                            Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are consulted only when
     * savedRepeatMode returns null, which happens only if getPrefs returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same as savedRepeatMode, but for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(STATE_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * The order of resolution mirrors resolveRepeatMode: stored preference, then playlist, then
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A named preferences file holding the repeat and shuffle modes, separate from the
     * activity-private file used for list state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set; SEQUENTIAL and any other
     * value reset the shuffle icon in activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {

                case SHUFFLE:
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Scrolls back to the first fully visible row recorded by saveListState, or to row 0 when none
     * was recorded.
     */
    private void restoreListScroll() {
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int positionToRestore = p.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionToRestore);
            }
        }
    }

    /**
     * statusText mirrors the last title even when the view is missing, because it is saved in the
     * instance state and compared with the placeholder elsewhere.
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
     * Records the first fully visible row, turning -1 (none) into 0, plus the playlist's player
     * state and current index, in activity-private preferences. commit writes synchronously before
     * returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt(STATE_LIST_INDEX, listPosition);
                    if (playlist != null) {
                        e.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        e.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * An accent of -1 takes normalColor from the toolbar theme's primary text colour; if no
     * toolbar theme resolves, normalColor keeps its previous value, initially 0xdfffffff.
     * activeColor is the theme's secondary text colour, with normalColor as the fallback. Play,
     * pause, skip and the time labels get normalColor; shuffle and repeat start in activeColor.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                accent = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                normalColor = accent;
            }
        } else {
            normalColor = accent;
        }

        activeColor = normalColor;
        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle), normalColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(normalColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalColor);
        }
    }

    /**
     * Before API 23 there is no separate write-settings grant, so writing system settings counts
     * as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending action, then offers the system write-settings screen for this package.
     * The result returns through onActivityResult with REQUEST_CODE_WRITE_SETTINGS. Cancel or
     * dismissal drops the pending action.
     */
    private void showWriteSettingsDialog(int actionType, int itemIndex) {
        pendingRequestCode = actionType;
        pendingPermissionType = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.obvavik.shelat"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll. With a bound service, a pending autoplay index or playFirstOnConnect starts a
     * track only when the service is stopped, or paused on another playlist, so a paused track of
     * this list is not restarted. Once checked, either request is cleared whether or not a track
     * started.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio95155));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist, the icon and the stored preference, then
     * shows the optional prompt.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT, mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Removes the spinner and any deferred request for one.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        progressWhenReady = false;
    }

    /**
     * Stops the blinking and leaves the time visible. It does nothing until the time label has
     * been looked up by setCurrentTimeText.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shuffles both the screen's playlist and the service's playlist. The service's copy is
     * reshuffled only if its order differs from the screen's, so when both are the same object it
     * is not shuffled twice. The mode is stored for resolveShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode m, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = m;
            if (m == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = m;
            if (m == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !p.hasSameOrder(playlist))) {
                p.shuffle();
            }
        }
        updateShuffleIcon(m);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_PLAYLIST_MODE, m.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Pause shows only while playing this playlist; otherwise play shows. Each button is looked up
     * lazily.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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

    /**
     * Reuses a single Toast, so a new prompt replaces the text of the one showing instead of
     * queueing behind it.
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
     * The manager takes the playlist from its shared current playlist, so that is set before the
     * SAVE request goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio95155.PlaylistManager.action.SAVE", null,
                this, Audio95155_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio95155_playlist.json");
        Audio95155_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // 0 means TelephonyManager.PHONE_TYPE_NONE
        if (tmgr != null && tmgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * returns for it exists on disk.
     */
    private boolean isFileCached(String from) {
        boolean cached = false;
        if (audioCacheService != null && from != null
                && from.length() > 0) {
            File f = new File(audioCacheService.getPath(from));
            cached = f.exists();
        }
        return cached;
    }

    /**
     * Clears the in-flight lookup at once, then on the main thread swaps the progress dialog for a
     * freshly filled info dialog scrolled to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        loaderTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Track-info dialog state, filled by fillTrackInfo and onTrackInfo, shown by onPrepareDialog
     * and carried across recreation by onSaveInstanceState and onCreate.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * pendingItem is non-null while a lookup for it is pending. loaderTask is the running lookup,
     * cancelled when the dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask loaderTask;
    /**
     * The last stream URL whose lookup failed with no status page or bad HTML; volatile makes a
     * write from the lookup callback visible to other threads.
     */
    volatile String lastHtml;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_LAST_BAD7HTML = "LastBad7Html";
    // Dialog state
    private static final String STATE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String STATE_TITLE = "TrackInfoTitle";
    private static final String STATE_ALBUM = "TrackInfoAlbum";
    private static final String STATE_ARTIST = "TrackInfoArtist";
    private static final String STATE_YEAR = "TrackInfoYear";
    private static final String STATE_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_INFO_TEXT = "TrackInfoDescription";
    private static final String STATE_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_GETTING_INFO = "GettingTrackInfo";
    private static final String STATE_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_STATUS = "StatusText";
    /**
     * Keys in getPrefs for the repeat and shuffle modes.
     */
    private static final String STATE_REPEAT = "REPEAT_MODE";
    private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in activity-private preferences written by saveListState.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    /**
     * TrackInfo2.empty() is compared by identity and means no stream metadata. In that case only
     * the item's own title is shown. Artist, album and year are cleared, so their sections stay
     * hidden in onPrepareDialog until onTrackInfo sets a tagged track's.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        String shoutcastInfo = "";
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // With song title "News" on item "Radio", the title becomes "Radio", two line
            // separators, then "News"; an empty song title leaves just "Radio".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + separator
                    + separator + trackInfo.getSongTitle()
                    : audioItem.title;

            StringBuilder sb = new StringBuilder();
            // Stream statistics, one per line: online or offline depending on a non-zero status,
            // current and unique listeners, peak, maximum and bitrate.
            sb.append(getString(trackInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            sb.append(separator);
            sb.append(getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            shoutcastInfo = sb.toString();
        } else {
            trackInfoTitle = audioItem.title;
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * On connect, a non-empty service playlist that matches this screen's is adopted, so both
     * share the same object. An empty or missing one is replaced by this screen's, and a
     * non-matching one is left alone. A pending autoplay index or first-track request then starts
     * playback.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service that is paused on this playlist gets the blinking time back on reconnect.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // Copy the playlist into the service. This does NOT start playback or download
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.matches(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at "audio_cache.dat" and given
     * "Audio95155_cache.dat" through requestMergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio95155_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            setupTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips blinkVisible, so the label alternates between visible and invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    /**
     * Re-reads the position once per second while playing and reposts itself. It stops when
     * playback stops or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;

    /**
     * Makes index current, pushes the playlist to the service and sends a PLAY request for it.
     * Nothing is sent without a bound service or when the adapter has no item at that index.
     * titleView is dropped so the next title update looks it up again, and a bind is requested if
     * no connection exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ? adapter.getItem(index) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Make sure the UI shows the current track info
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        trackAnalyticsEvent("Play");
    }

    /**
     * Menu item ids carry the row index so onContextItemSelected can recover it. Group 6 (track
     * info) is added only for a real item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    final static private String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    final static private String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Logs the action under the fixed "Audio" category with this screen's label.
     */
    private void trackAnalyticsEvent(String action) {
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", action, "Audio95155");
    }

    // Brings cache entries in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        Audio95155 activity;

        /**
         * Walks the playlist in the background, stopping early if cancelled, and returns whether
         * any cache entry changed. Downloaded entries stay marked only when storageReady holds and
         * the file exists; otherwise they are unmarked. With a bound player, queued entries are
         * downloaded while online, stale playing or streaming marks become STOPPED, and the
         * current track takes PLAYING, STREAMING or PAUSED from the player.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Pinned entries lose their downloaded flag only when the file is
                                // gone or storageReady is false. Unpinned DOWNLOADED entries are
                                // re-marked as downloaded or reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued entry is downloaded only while online, and only for
                                // downloadable, non-live items. A PLAYING or STREAMING mark on any
                                // row that is not the player's current track becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player; when the player is
                            // neither playing nor paused, the entry is left as it is.
                            if (playingThisList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are reconciled.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReady && activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isFileCached(cacheItem.fileName)) {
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
        protected final void onCancelled() {
        }

        /**
         * The list redraws only after a run that finished without cancellation, changed something,
         * and still has a list view.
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
