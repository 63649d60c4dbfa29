/*
 * Shows a list of audio tracks built from resource arrays, plays them through a bound AudioService
 * and tracks download state through a bound AudioCacheService. onCreate either builds the playlist
 * straight from resources or asks the playlist manager service to load or expand it; the manager
 * answers with local broadcasts that PlaylistManagerReceiver turns into the shared `playlist`
 * field, which is then synced with the service. onStart binds both services and registers the
 * receivers, and onStop undoes both, so code that touches the services checks `audioService` or
 * `cacheService` for null first. Shuffle and repeat modes are stored in a named preferences file
 * and read back before the playlist's own fields. Track long-press actions cover track info
 * dialogs, setting a track as ringtone, notification or alarm sound after permission checks,
 * sharing, and cache downloads.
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

import com.obvavik.shelat.AudioService.PlaybackState;
import com.obvavik.shelat.CacheItem.CacheState;
import com.obvavik.shelat.Playlist.RepeatMode;
import com.obvavik.shelat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click and context-menu listener for PlaylistAdapter rows and as the click listener
 * for the transport buttons, so list rows and buttons share the handlers below and the same
 * playlist and service state.
 */
public class Audio119257 extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Created in onCreate and dereferenced without null checks by several handlers, so those
     * handlers rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to store and restore the first fully
     * visible row across stops and reloads.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. onServiceConnected may swap it for the service's own
     * instance when the two match, so from then on index changes made by the service are seen here
     * directly.
     */
    private Playlist playlist;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
     * playlist is expandable and kept across recreation through the saved Bundle.
     */
    private boolean needRefresh;
    /**
     * One-shot request to play the first track once both the playlist and the service are
     * available; refreshList and onServiceConnected clear it after acting on it.
     */
    private boolean startFromFirst;
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause; while set, the
     * track info error paths leave the progress dialog in place instead of removing it.
     */
    private boolean retaining;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu can start
     * the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Color.WHITE serves only as a "not resolved yet" marker; onCreate replaces it with the id
     * from AppUtils.getAppNameResId, which the share actions use for the fallback text.
     */
    int appNameResId = Color.WHITE;

    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enableDefaults = true;

    private AudioService audioService;
    /**
     * serviceBinding is raised before bindService returns and serviceBound only in
     * onServiceConnected; onStart checks both so a second onStart during a pending bind does not
     * bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private MetadataTask pendingLoader;

    private SeekBar seekBar;
    private final Handler handler = new Handler();

    /**
     * Visibility the blink runnable will apply on its next tick; flipped after each tick, so
     * successive ticks alternate between visible and invisible.
     */
    private boolean blinkVisible = false;

    // Toggles the current time label while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTimeText, so a tick before that lookup
            // does nothing.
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

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Holds the refresh menu item only while it is in the menu; null means the spinner cannot be
     * shown yet and startRefreshAnimation falls back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private PlayerType streamType = PlayerType.STREAM;

    private int lastRotation = -1;
    /**
     * Track index passed in the launch intent under KEY_AUTO_PLAY_TRACK; -1 means none. It is
     * consumed once by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * A permission flow in progress: request code 1, 2 or 3 for ringtone, notification or alarm,
     * and the row it applies to. Both go back to -1 when the flow ends, is refused or is
     * cancelled, and both are saved in the instance Bundle so they survive recreation while the
     * system dialog or settings screen is open.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Gate which long-press menu entries are added and whether the matching context actions do
     * anything; all start true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Lowercases the literal, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119257_activity_title);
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
     * SEQUENTIAL resets the shuffle drawable and tints it with iconColor; SHUFFLE keeps the
     * current drawable and tints it with primaryColor, so the active state stands out against the
     * toolbar.
     */
    private void updateShuffleIcon(final ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service playlist, then the icon,
     * the preference and an optional toast. The service playlist is reshuffled only when there is
     * no local playlist or hasSameOrder reports it differs from the local one; when
     * onServiceConnected has made both fields the same object, this keeps the list from being
     * shuffled twice.
     */
    private void setShuffleMode(final ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Written with commit, so it is on disk before this returns; getShuffleMode reads this
        // value before the playlist's field, making the stored choice the one the UI and later
        // loads use.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor spEditor = prefs.edit();
            if (spEditor != null) {
                spEditor.putString(SHUFFLE_MODE_KEY, mode.name());
                spEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK are tinted with primaryColor and OFF with iconColor; only ONE_TRACK
     * switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(final RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service before the local playlist so playback in progress uses it at
     * once, then updates the icon and stores the enum name under LOOP_MODE_KEY for getRepeatMode
     * to read back.
     */
    private void setRepeatMode(final RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor spEditor = prefs.edit();
            if (spEditor != null) {
                spEditor.putString(LOOP_MODE_KEY, mode.name());
                spEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the `which` argument, and the
     * cancel listener covers back or outside taps, so callers must reset their pending state in
     * both.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * The requested state is ANDed with isCurrentPlaylistPlaying, so while the service plays
     * another screen's playlist this screen keeps showing the play button. Exactly one of the two
     * buttons is visible afterwards when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the request, then makes sure storage write permission is granted before setting a
     * track as a system sound. If a rationale is due, the user confirms before the system prompt;
     * otherwise the prompt is shown directly. The system answer arrives in
     * onRequestPermissionsResult under the same request code, which maps 1, 2 and 3 back to the
     * sound types. With permission already granted, the sound is set at once.
     */
    private void handleSaveRequest(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the field rather than the parameter; both hold the
                                    // same code here because the fields were set on entry to this
                                    // method.
                                    ActivityCompat.requestPermissions(Audio119257.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(Audio119257.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // 1: ringtone, 2: notification sound, 3: alarm sound
            switch (requestCode) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct grant so onActivityResult and onRequestPermissionsResult find
            // no stale request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Rebuilds the transport area from the service. When this screen's playlist is the service's,
     * the bar is enabled, its max is the track duration and the labels show position and duration,
     * with -1 from the service shown as "0:00". While playing, progressRunnable is posted after
     * 1000 ms and then reposts itself. Otherwise the bar is disabled and reset, the title becomes
     * "no track", blinking stops and the list is redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when no title view is cached,
                    // no status exists yet or the status still reads "no track", so an error
                    // message set earlier is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act. Seeking is sent to the service only while this playlist is
                // the service's; otherwise only the time label moves.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (!fromUser || audioService == null) return;
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTimeText(TimeFormatter.format(position));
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
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Compares playlists only and does not look at playback state, so it is also true while the
     * service is paused or stopped on this playlist, and false whenever either side is null.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and for ringtones a phone radio. Each failure shows a long toast and returns. On
     * success SetRingtoneService receives the item, the playlist folder and the type, and reports
     * back through SetRingtoneReceiver's actions.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        // isNoTelephony returns true when a phone radio is reported or the TelephonyManager is
        // missing, so this blocks only ringtones on devices that report PHONE_TYPE_NONE.
        if (!isNoTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_ringtone_on_wifi),
                Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its label string. Types other than alarm, ringtone and
     * notification throw IllegalArgumentException; for example type 99 gives "Invalid type: 99".
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * statusText is updated even when the view cannot be found, because onSaveInstanceState saves
     * it and other handlers compare it with the "no track" string.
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
     * Marks the row as current, hands the playlist to the service from position 0 with auto-resume
     * off, and sends the play action with the row index. The cached title view is dropped so the
     * next title update looks it up again. If the service is not bound yet the same intent is used
     * to bind, and onServiceConnected refreshes the seek bar; otherwise it is refreshed here. With
     * no adapter item or no service only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio119257.this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Uses the activity's own preferences from getPreferences, not the named file from getPrefs; a
     * missing value scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with RecyclerView.NO_POSITION (for example an empty
     * list) stored as 0, plus the playlist's player state and current index. Nothing is stored
     * when the layout manager is missing.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor spEditor = prefs.edit();
                if (spEditor != null) {
                    spEditor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        spEditor.putString("playerState", playlist.playerState.name());
                        spEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spEditor.commit();
                }
            }
        }
    }

    /**
     * Registers an empty playlist carrying the fixed id, current modes and owner class with the
     * manager, then asks it to expand the resource arrays and save the result. The answer comes
     * back as PLAYLIST_EXPANDED or ERROR, where the spinner started here is stopped.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio119257.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio119257_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio119257/playlist_81";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio119257_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119257_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119257_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio119257_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119257_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio119257_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than the given age;
     * onCreate passes DateUtils.DAY_IN_MILLIS, or 0 when track info is being restored. The answer
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.obvavik.shelat.Audio119257.PlaylistManager.action.LOAD", null,
            Audio119257.this, Audio119257_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio119257_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The manager saves whatever playlist it holds as current, so the local playlist is registered
     * just before the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio119257.PlaylistManager.action.SAVE", null,
            Audio119257.this, Audio119257_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio119257_playlist.json");
        Audio119257_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. autoPlayTrack
     * takes priority over startFromFirst, and either starts playback only when the service is
     * stopped, or paused on a different playlist. Both flags are cleared either way, so they act
     * once; for example autoPlayTrack 2 with the service paused on this same playlist plays
     * nothing and resets to -1.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119257));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean listsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFromFirst = false;
            } else if (startFromFirst) {
                boolean listsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listsMatch)) {
                    playTrack(0);
                }
                startFromFirst = false;
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds a playlist equal to the local one, its current
                // index is kept as it is; the index mapping below runs only for a different
                // playlist.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // If the service is on a playlist that does not match the new one, this
                    // returns before setPlaylist, so the service keeps playing the other screen's
                    // list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first by item and then by uri; for example, a track that moved from
                    // row 3 to row 5 after a reload gets index 5.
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
                // The new playlist takes the service's playback state so the rows show the right
                // play or pause marks.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // ServiceBinder connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startFromFirst = false;
                    } else {
                        if (startFromFirst) {
                            playTrack(0);
                            startFromFirst = false;
                        }
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // AudioService broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not a constant name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Shows the pause button while preparing, so the user can stop a slow stream
                    // before it starts, and resets position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The blinking time label marks the paused state until Playing, Stopped or
                    // Preparing stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // The seek bar is looked up again because onStop clears the cached one. The
                    // title is cleared unless it already reads "no track".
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
                    default:
                        break;
                }
                // Redrawn after each state change so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until updateSeekBar has found the bar.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes "no track". While the service is stopped, any other text is
                // replaced with "" unless the current title already reads "no track", so a stopped
                // player keeps a blank title.
                String status = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // AudioCacheService broadcast receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // SetRingtoneService broadcast receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    // PlaylistManager broadcast receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio119257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced: true when the service has no playlist or
                // its playlist matched the old local one. For example, a service playing another
                // screen's list gives false and is left alone; a null service gives false.
                boolean syncService = !(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                RepeatMode savedRepeat = getRepeatMode();
                ShuffleMode savedShuffle = getShuffleMode();
                Playlist loaded = Audio119257_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved back so the stored file carries the modes just applied.
                    savePlaylist();
                    if (audioService != null && syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio119257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio119257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded list; EXPANDED does not save here because
                // expandPlaylist asked the manager to save after expanding.
                boolean syncService = !(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                RepeatMode savedRepeat = getRepeatMode();
                ShuffleMode savedShuffle = getShuffleMode();
                Playlist loaded = Audio119257_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (audioService != null && syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped whether or not the manager returned a playlist.
                stopRefreshAnimation();
            } else if ("com.obvavik.shelat.Audio119257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.obvavik.shelat.Audio119257.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws for a STATUS name that is not a constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with playback, off the UI thread. It reads
     * all its inputs through `activity`, which must be assigned before execute. The result is a
     * Boolean telling onPostExecute whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio119257 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean updated = false;
                // File existence is checked only when isWifi is true; otherwise hasCachedAsset
                // stays false, so pinned entries are marked not downloaded and DOWNLOADED entries
                // go to NONE.
                boolean isConnected = NetworkState.isWifi();
                boolean canDownload = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean listsMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so isSameTrack is false for every row and no row is
                    // marked as playing.
                    AudioItem currentItem =
                        (listsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry whose file is not found is marked not downloaded.
                                if (cacheItem.pinned) {
                                    boolean hasCachedAsset = false;
                                    if (isConnected) {
                                        hasCachedAsset = (activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(cacheItem.fileName))).exists());
                                    }
                                    if (!hasCachedAsset) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean hasCachedAsset = false;
                                    if (isConnected) {
                                        hasCachedAsset = (activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(cacheItem.fileName))).exists());
                                    }
                                    if (hasCachedAsset) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued entries start downloading only when online, and only for
                                // downloadable items that are not live streams.
                                if (canDownload && (state == CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                    if (!listsMatch || !isCurrent) {
                                        activity.cacheService.setState(uri, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (listsMatch && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(uri, CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the file checks run and no playback states are
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean hasCachedAsset = false;
                                    if (isConnected) {
                                        hasCachedAsset = (activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(cacheItem.fileName))).exists());
                                    }
                                    if (!hasCachedAsset) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean hasCachedAsset = false;
                                    if (isConnected) {
                                        hasCachedAsset = (activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(cacheItem.fileName))).exists());
                                    }
                                    if (hasCachedAsset) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                return updated;
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                return false;
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean; the list is redrawn only when an entry changed
            // and the task was not cancelled.
            boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * On connect, the cache service switches to the shared cache file and is asked to merge this
     * screen's own file into it and delete it. Disconnect clears the bound flag and the pending
     * metadata loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio119257_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Keys for the Bundle written in onSaveInstanceState and read in onCreate; changing a key
     * drops saved state across one recreation.
     */
    final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    final static String KEY_LAST_BAD_HTML = "LastBad7Html";
    final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final static String KEY_START_PROGRESS_ACTION_ANIMATION = "StartProgressWhenActionReady";
    final static String KEY_NEED_REFRESH = "NeedRefreshAction";
    final static String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    final static String KEY_STATUS_TEXT = "StatusText";
    final static String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Extra names read from the launch intent.
     */
    final static String KEY_FROM_NOTIFICATION = "fromNotification";
    final static String PREFS_NAME = "com.obvavik.shelat.AudioActivity";
    /**
     * Stored values are enum names, so renaming a ShuffleMode or RepeatMode constant makes valueOf
     * throw on values already stored.
     */
    final static String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    final static String LOOP_MODE_KEY = "REPEAT_MODE";
    /**
     * Placeholders until applyThemeColors, which onCreate calls, sets both from the toolbar theme
     * or a swatch.
     */
    private int primaryColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Last text given to setTrackTitle; compared with the "no track" string to decide whether
     * titles may be replaced or cleared.
     */
    private String statusText;

    /**
     * A named file separate from getPreferences, so the stored modes are shared by every activity
     * that uses this name.
     */
    private SharedPreferences getPrefs() {
        return Audio119257.this.getSharedPreferences(Audio119257.PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored. Returns null only when no preferences object is
     * available; a stored name that is not a constant makes valueOf throw.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(LOOP_MODE_KEY, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; null only without a preferences object.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(SHUFFLE_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The stored mode wins. The playlist, then the service, then OFF are used only when
     * loadSavedRepeatMode returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadSavedRepeatMode();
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

    /**
     * Same order as getRepeatMode: stored value, playlist, service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadSavedShuffleMode();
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // True unless the device reports that it has no phone radio.
    private boolean isNoTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls stub, wires the buttons, restores track info and status from the
     * Bundle, and then chooses where the playlist comes from. If the manager is idle, an
     * expandable playlist is loaded through it, while a fixed one is built from the resource
     * arrays and shown at once. If the manager is already busy, its broadcasts, which onStart
     * registers for, deliver the result and only the spinner is restored. Theme colors are applied
     * last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119257_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking one from
            // the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only while the Color.WHITE marker is still in place.
        if (appNameResId == Color.WHITE) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean hasState = false;
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A parcelled item means a track info lookup was running; hasState then forces the
            // playlist load below to ignore the saved file's age.
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                hasState = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_ACTION_ANIMATION);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh launch; after recreation it is -1, so rotating the screen does
            // not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1) : -1;
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        startFromFirst = false;
        // Avoids starting a second load or expansion while the manager is still working on one
        // from an earlier instance of this screen.
        if (!Audio119257_PlaylistManager.isLoading(Audio119257.this)) {
            playlistExpandable = Playlist.isExpandable(Audio119257.this,
                R.array.Audio119257_track_types, R.array.Audio119257_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // one day, unless track info is being restored
                long maxAgeMilliSecs = ((!showingTrackInfo && !hasState) ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio119257.this);
                builder.id = "Audio119257/playlist_81";
                builder = builder.fromResources(Audio119257.this,
                    R.array.Audio119257_track_files, R.array.Audio119257_track_titles,
                    R.array.Audio119257_track_descriptions, R.array.Audio119257_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // Fresh launches compute the flags here; after recreation they come from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio119257.this,
                    R.array.Audio119257_track_types, R.array.Audio119257_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio119257_PlaylistManager.isExpanding(Audio119257.this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Color.WHITE tells applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Color.WHITE means no swatch: primaryColor then comes from the toolbar theme's primary text
     * color, or keeps its previous value when no toolbar theme is set. iconColor starts as
     * primaryColor and becomes the theme's secondary text color when a theme exists. Play, pause,
     * prev, next, title and times use primaryColor; shuffle and repeat use iconColor until their
     * update methods recolor them.
     */
    private void applyThemeColors(final int swatchPrimaryColor) {
        if (swatchPrimaryColor == Color.WHITE) {
            int toolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
            }
        } else {
            this.primaryColor = swatchPrimaryColor;
        }

        this.iconColor = this.primaryColor;
        int toolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId),
                this.primaryColor);
        }

        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(this.primaryColor);
        }

        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(this.primaryColor);
        }

        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Share is pinned to the bar with its icon or removed. Refresh stays only when needRefresh,
     * and its item is kept so the spinner can be attached; a spinner requested earlier is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries from the stored modes: SEQUENTIAL checks shuffle off, any other
     * mode checks shuffle on; ONE_TRACK and ALL_TRACKS check their entries and anything else
     * checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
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
                RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 match handleSaveRequest's; only the first result is checked, and a refusal does
     * nothing. The pending request is cleared for every code, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress so the track info callbacks keep the progress
        // dialog for the new instance.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The track info scroll offset is read from the live view only while the dialog is shown;
     * otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_ACTION_ANIMATION, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the player type, binds both services unless a bind is active or pending, and registers
     * the three receivers once per start. The closing updateSeekBar runs before any bind
     * completes, so it usually shows the stopped state until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, Audio119257.this,
                AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.obvavik.shelat.Audio119257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio119257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio119257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio119257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio119257.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * For an expandable playlist, an EXPANDED status triggers a new expansion and a SAVED status a
     * reload of files up to a day old; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus =
                Audio119257_PlaylistManager.readStatus(Audio119257.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
                    loadPlaylist(maxAgeMilliSecs);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        // Cleared here so a later real finish is not treated as a retained configuration change.
        retaining = false;
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels the cache task, unbinds
     * both services, unregisters every receiver and drops cached views so they are looked up again
     * after a restart. The service reference itself is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio119257_PlaylistManager.isSaving(Audio119257.this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // pendingItem is cleared with the task so any late lookup callback sees the request as
        // cancelled and returns.
        blinkTimer.stop();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Polls the service once a second while it plays and stops rescheduling as soon as it is no
     * longer playing. A position of -1 is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Without a menu item, the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refresh stores the scroll position and expands the playlist again. Share prefers the
     * service's now-playing text and URL, then the local playlist's current item, then a fallback
     * with the app name. Repeat choices are handled only with a playlist present, otherwise they
     * go to the base class. Shuffle choices apply the mode but leave handled false, so the base
     * class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio119257");
                break;
            }
            case R.id.share: {
                handled = true;
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, Audio119257.this,
                        audioService.getClass());
                    startService(playerIntent);
                }
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode mode;
                    int itemId = item.getItemId();
                    switch (itemId) {
                        case R.id.repeat_mode_off:
                            mode = RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            mode = RepeatMode.ONE_TRACK;
                            break;
                        default:
                            mode = RepeatMode.ALL_TRACKS;
                            break;
                    }
                    handled = true;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                ShuffleMode mode = ((item.getItemId() == R.id.shuffle_mode_off) ?
                    ShuffleMode.SEQUENTIAL : ShuffleMode.SHUFFLE);
                setShuffleMode(mode, null);
                break;
            case R.id.goto_current_track:
                String message;
                message = getString(R.string.no_current_track);
                handled = true;
                Toast.makeText(Audio119257.this, message, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio119257");
    }

    /**
     * Each entry's group id names the action and its item id carries the row, which
     * onContextItemSelected reads back. The ringtone entry is offered only where isNoTelephony is
     * true, matching the check in setTrackAs.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isNoTelephony()) {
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

    /**
     * Play hands the local playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next go through the service only when it plays this playlist; otherwise
     * they move the local selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio119257.this,
                    audioService.getClass());
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio119257");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio119257.this,
                    audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio119257.this,
                    audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, Audio119257.this,
                    audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio119257.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, Audio119257.this,
                    audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio119257.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True for a non-null url that differs from the last one whose status page failed; for
     * example, after "a" failed, "a" gives false and its info is shown without a new fetch.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Item id is the row and group id the action. Group 6 opens the progress dialog that starts a
     * track info lookup. Groups 1 to 3 set a system sound after write-settings and storage checks.
     * Group 4 shares the row. Groups 11 to 19 play, pause, stop, reset progress, and download,
     * cancel or delete cached copies. Unknown groups and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        int pos = item.getItemId();
        if (pos != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            // onPrepareDialog for id 3 reads pendingItem and starts the lookup, so
                            // it must be set first.
                            showDialog(3);
                        }
                    }
                    processed = true;
                    break;
                case 1:
                    processed = true;
                    if (ringtoneEnabled) {
                        // Writing system settings is checked first; storage permission follows in
                        // handleSaveRequest.
                        if (canWriteSettings()) {
                            handleSaveRequest(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2:
                    processed = true;
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSaveRequest(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3:
                    processed = true;
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSaveRequest(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                case 4:
                    processed = true;
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio119257.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio119257.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 15:
                case 14:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio119257");
                    processed = true;
                    break;
                case 16:
                    processed = true;
                    // Pause, and stop below, act only on the row that is current in the service's
                    // playlist.
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent playerIntent = new Intent(audioService.getPauseAction(), null, Audio119257.this,
                            audioService.getClass());
                        startService(playerIntent);
                    }
                    break;
                case 17:
                    processed = true;
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent playerIntent = new Intent(audioService.getStopAction(), null, Audio119257.this,
                            audioService.getClass());
                        startService(playerIntent);
                    }
                    break;
                case 18:
                    processed = true;
                    // Resets stored progress to 0: for the playing row it also seeks the service
                    // to the start, and for other rows only the cache entry changes. The list is
                    // redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    processed = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // Uses the bound cache service when available, otherwise starts it
                            // with a delete intent for the uri.
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.obvavik.shelat.AudioCache.action.DELETE", null,
                                    Audio119257.this.getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    processed = true;
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    Intent cacheIntent;
                                    // Downloads without autoplay, through the bound service or a
                                    // start intent when unbound; live streams and non-downloadable
                                    // items are skipped.
                                    if (cacheService == null) {
                                        cacheIntent = new Intent(
                                            "com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                            Audio119257.this.getApplicationContext(),
                                            AudioCacheService.class);
                                        cacheIntent.putExtra(
                                            "com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra(
                                            "com.obvavik.shelat.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    } else {
                                        cacheService.download(audioItem.uri);
                                    }
                                }
                            }
                        }
                    }
                    processed = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Download-then-play: a service PendingIntent carrying the row
                                    // index, playlist id, manager prefix, title and a nested load
                                    // intent is handed to the cache service to fire after the
                                    // download. The two PendingIntents get separate codes from
                                    // IdGenerator so the system does not treat them as the same
                                    // one.
                                    int requestCode = IdGenerator.next();
                                    String title = audioItem.title;
                                    Intent intent;
                                    intent = new Intent("com.obvavik.shelat.audio.action.PLAY",
                                        null, Audio119257.this, AudioService.class);
                                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", pos);
                                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio119257_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                                    }
                                    Intent playlistIntent = Audio119257_PlaylistManager.createLoadIntent(
                                        Audio119257.this, "Audio119257_playlist.json");
                                    PendingIntent loadIntent = PendingIntent.getService(Audio119257.this,
                                        IdGenerator.next(), playlistIntent, 0);
                                    intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                                    PendingIntent activity = PendingIntent.getService(Audio119257.this,
                                        requestCode, intent, 0);
                                    if (activity != null) {
                                        Intent cacheIntent;
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri,
                                                false, true, activity);
                                        } else {
                                            cacheIntent = new Intent(
                                                "com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                                Audio119257.this.getApplicationContext(),
                                                AudioCacheService.class);
                                            cacheIntent.putExtra(
                                                "com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra(
                                                "com.obvavik.shelat.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra(
                                                "com.obvavik.shelat.extra.AUTOPLAY_INTENT", activity);
                                            startService(cacheIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Audio", "Play", "Audio119257");
                                    } else {
                                        Toast.makeText(Audio119257.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    processed = true;
                    break;
                default:
                    break;
            }
        }

        return (processed) ? true : super.onContextItemSelected(item);
    }

    /**
     * Records the request, then on OK opens the system screen for changing system settings for
     * this package under code 50; onActivityResult checks again and continues with
     * handleSaveRequest. Cancel or the negative button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent settingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(
                                Uri.parse("package:com.obvavik.shelat"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null) {
            if (message.length() > 0) {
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

    // Dialog 2 shows the track info, dialog 3 is the progress shown while it is fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and clears pendingItem, which
                // the lookup callbacks check before showing anything.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(Audio119257.this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    boolean showingTrackInfo;
    private TrackInfoTask pendingTask;
    private AudioItem pendingItem;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Clears the pending lookup, then on the handler removes the progress dialog, fills the track
     * info fields and shows dialog 2. With real stream info the title gets the song title after
     * two line separators, and the stream block lists online status, listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are cleared here; a later callback may
     * fill them.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                {
                    String shoutcast;
                    // Compared by reference with the shared empty instance, which callers pass to
                    // mean "no stream info".
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0
                            ? item.title + separator + separator + info.getSongTitle() : item.title);
                        shoutcast = (getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)));
                        shoutcast += separator;
                        shoutcast += (getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
                        shoutcast += separator;
                        shoutcast += (getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
                        shoutcast += separator;
                        shoutcast += (getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
                        shoutcast += separator;
                        shoutcast += (getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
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
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Builds "title (year, album, artist)" from only the parts that are present, adds the uri when
     * the item is a URL, and wraps the result in listening_to. Example: title "Song", year "1999",
     * no album, artist "Band" gives "Song (1999, Band)". With no title, the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String year = item.year;
                String album = item.album;
                String artist = item.artist;
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                if (hasYear || hasAlbum || hasArtist) {
                    title += " (";
                    if (hasYear) {
                        title += year;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasArtist) {
                                title += ", " + artist;
                            }
                        } else {
                            if (hasArtist) {
                                title += artist;
                            }
                        }
                    }
                    title += ")";
                }
                text = title;
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title the text is the uri, or stays empty when there is no uri either,
                // so listening_to then gets an empty argument.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * For dialog 2, each section (title, artist, album, year, stream, description) is filled, and
     * empty ones hide their heading, divider and text. The saved scroll offset is applied in a
     * posted runnable so it runs after the view is laid out. For dialog 3 the lookup for
     * pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView contentView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (contentView != null) {
                        String fullTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                        contentView.setText(fullTitle);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);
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
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams fetch stream status only for urls not known to fail; a known
                // failing url shows empty info at once. Other items read tags from the bundled
                // asset or from the stream url.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        if (isNewBadHtml(url)) {
                            pendingItem = item;
                            final AudioItem audioItem = item;
                            final Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(TrackInfo2 info) {
                                    // A null pendingItem means the progress dialog was cancelled
                                    // or the lookup already finished, so the result is dropped.
                                    final boolean isCancelled = (pendingItem == null);
                                    if (isCancelled) {
                                        return;
                                    }
                                    // The empty info means the lookup failed. The progress dialog
                                    // is removed, unless the activity is being retained, and a
                                    // toast shows the error.
                                    final boolean showingDialog = (info != TrackInfo2.empty());
                                    if (showingDialog) {
                                        showTrackInfo(audioItem, info);
                                    } else {
                                        pendingTask = null;
                                        pendingItem = null;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!retaining) {
                                                    removeDialog(3);
                                                }
                                                String msgText = getString(R.string.error_getting_track_info);
                                                showToast(msgText);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Records urls with no status page or bad HTML so isNewBadHtml
                                    // skips them next time.
                                    if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            pendingTask = task;
                            task.execute(new String[]{url});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        final AudioItem audioItem = item;
                        final TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                final boolean isCancelled = (pendingItem == null);
                                if (isCancelled) {
                                    return;
                                }
                                // The dialog is first shown with empty info, then, when tags
                                // arrived, reopened with artist, album and year. Both steps are
                                // posted to the same handler, so the refill runs after
                                // showTrackInfo's own runnable has cleared those fields.
                                showTrackInfo(audioItem, TrackInfo2.empty());
                                if (trackInfo != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;
                                            removeDialog(2);
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                // Assets may sit under the playlist folder; for example folder
                                // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                String folder = (playlist != null ? playlist.folder : null);
                                if ((folder != null && "".equals(folder) == false)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fileDescriptor =
                                    getAssets().openFd(path);
                                task.execute(
                                    new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!retaining) {
                                                removeDialog(3);
                                            }
                                            showToast(getString(R.string.error_getting_track_info));
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to look up, so the progress dialog is closed with a toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio119257.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Color.WHITE means no swatch, so the controls background is left as it is; the title text
     * color then drives applyThemeColors, where Color.WHITE again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgbColor, int swatchTitleTextColor) {
        if (swatchRgbColor != Color.WHITE) {
            toolbarColor = swatchRgbColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleTextColor);
    }

    private int toolbarColor;

    /**
     * Does nothing until the time view has been looked up; otherwise stops the blink and leaves
     * the label visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Code 50 returns from the write-settings screen; the saved request continues only if
     * permission is now granted and both pending values are set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1) {
                        if (pendingTrackIndex != -1) {
                            handleSaveRequest(pendingRequestCode, pendingTrackIndex);
                        }
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Volatile because the lookup listener writes it and the UI thread reads it in isNewBadHtml.
     */
    private volatile String lastBadHtml;

    /**
     * Below Android M the write-settings check does not exist, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(Audio119257.this);
        }
        return canWriteSettings;
    }

}
