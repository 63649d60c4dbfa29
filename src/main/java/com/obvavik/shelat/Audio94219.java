/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService, and mirrors that
 * service's state in a seek bar, time labels, a title line and play, pause, shuffle and repeat
 * controls. The playlist is either built at once from four string-array resources or, when
 * expandable, loaded or expanded by Audio94219_PlaylistManager. The manager reports back through
 * local broadcasts and hands the list over through its static last-playlist slot. The services are
 * bound and the receivers registered in onStart, then released in onStop, so service calls sit
 * behind null checks. Long-press actions set a track as ringtone, notification or alarm sound
 * after a two-step permission flow, share it, or fetch its metadata into a track info dialog,
 * while repeat and shuffle choices persist in a private preferences file.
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
import android.support.annotation.NonNull;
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

// Activity that plays a playlist of audio tracks.

public class Audio94219 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the preferences file that holds the repeat and shuffle modes. The list position,
     * playback state and current index go to the activity's own getPreferences store instead, so
     * the two groups of keys never share a file.
     */
    private static final String PreferencesFilename = "com.obvavik.shelat.AudioActivity";

    /**
     * Content view of dialog 2, the track info dialog. onCreateDialog inflates a fresh one each
     * time that dialog is created. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset, so it stays null until the dialog has been built at least once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved across recreation and reapplied by a
     * posted scrollTo once the dialog is laid out. showTrackInfo resets it to 0 for every newly
     * fetched track.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track info dialog. onPrepareDialog hides a section's heading,
     * divider and text when its value is null or empty. All six values are saved and restored with
     * the instance state so the dialog survives rotation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose metadata is being fetched behind progress dialog 3. It is set by the track info
     * context action and cleared by showTrackInfo, by a failed asset open or by cancelling. It is
     * parcelled into the saved state, and a restored value marks a fetch as pending in onCreate.
     */
    AudioItem pendingItem;

    /**
     * Metadata task now running. It is kept so that cancelling the progress dialog or destroying
     * the activity can stop it.
     */
    TrackInfoTask currentTask;

    /**
     * URL of the last live stream whose info fetch reported no status page or bad HTML. A later
     * request for the same URL skips the network fetch and shows title-only info. The field is
     * volatile, so a write from any thread is visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it.
     * While it is set, onCreate loads the playlist with a max age of 0, and onSaveInstanceState
     * records the dialog's scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Set when the track arrays describe a playlist that the manager must expand. It turns on the
     * refresh menu action, saving the playlist in onStop, and reloading it in onRestart. It is
     * saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection starts track 0 once both a playlist and a
     * service exist, and then clears the flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    static private boolean enabledByDefault = true;
    /**
     * Set when the activity hands off a retained instance for a configuration change, and cleared
     * again in the next onPause.
     */
    private boolean resumingFromRetain;
    private int toolbarColor;

    /**
     * Shared by every instance of this activity. isParentReachable asks it whether the parent
     * screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private String statusText;

    /**
     * The refresh item of the options menu. It is null before the menu exists and whenever
     * onCreateOptionsMenu removes that item, so the spinner methods must check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu applies it
     * once the refresh item is found. It is saved across recreation so an expansion in progress
     * still shows the spinner after rotation.
     */
    private boolean startProgressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable playlists
     * and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The playlist this screen lists and controls. Broadcasts from the playlist manager replace
     * it, and onServiceConnected can swap in the service's own instance, so code must not hold on
     * to an old reference.
     */
    private Playlist playlist;
    /**
     * Bound player service. It is null until onServiceConnected runs and is cleared again in
     * onDestroy.
     */
    private AudioService audioService;
    private MetadataTask infoTask;
    /**
     * Bound cache service. While it is null, cache actions fall back to starting AudioCacheService
     * with explicit intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop. A null field means the receiver is not registered, which prevents registering it
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Views found lazily with findViewById and reused. onStop nulls seekBar and titleView, and
     * playTrack nulls titleView, so they are looked up again and the title gets refreshed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String resource of the app name, used in share text when no track can be described. It is -1
     * until onCreate resolves it.
     */
    int appNameResId = -1;

    /**
     * Pending permission request: 1 for ringtone, 2 for notification and 3 for alarm, or -1 for
     * none. The same value serves as the runtime permission request code, so
     * onRequestPermissionsResult can switch on it.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the track waiting for a permission, or -1. The parameter name
     * pendingResourceId refers to this same position.
     */
    private int pendingPermissionType = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quick successive messages replace each other instead
     * of queueing up.
     */
    private Toast toast = null;
    /**
     * Tint for the plain controls and labels. applyToolbarColors replaces this default with a
     * theme or swatch color.
     */
    private int normalColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators. applyToolbarColors recomputes it from
     * normalColor and the toolbar theme.
     */
    private int activeColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. bindRequested is
     * set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches checked both when building the long-press menu and again when an item is
     * chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is always shown as a toolbar action. Otherwise onCreateOptionsMenu
     * removes it.
     */
    private boolean shareInMenu = true;

    /**
     * Current phase of the blinking time label, flipped on each Blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no arguments during construction, so it uses the main looper and everything
     * posted to it runs on the UI thread in posting order.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track requested through the launching intent's AutoPlayTrack extra, or -1. It is read only
     * on a fresh start and consumed once by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Lower-cases "Audio" and adds the suffix, which always gives "audio_event".
     */
    private static String audioEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED. A read-only mount reports a
     * different state and therefore counts as not mounted.
     */
    private static boolean isExternalStorageMounted ()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Tints the shuffle button: SEQUENTIAL uses activeColor with the shuffle icon, SHUFFLE keeps
     * the current drawable and uses normalColor, and any other mode uses activeColor. If the
     * layout has no shuffle button, nothing happens.
     */
    private void updateShuffleIndicator (@NonNull Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling on SHUFFLE.
     * It then repaints the indicator, persists the mode name and shows the message if it is
     * non-empty. The options menu passes a null message, so menu changes are silent while
     * indicator taps show a toast.
     */
    private void setShuffleMode (@NonNull Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist list = audioService != null ? audioService.getPlaylist() : null;

        if (list != null)
        {
            list.shuffleMode = mode;

            // The service's list is shuffled on its own only when its order differs from ours.
            // When both fields hold the same list, it was already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !list.hasSameOrder(playlist))
                    list.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously. The stored enum name is what loadShuffleMode later passes
        // to valueOf, so only ShuffleMode.name() values may be written under this key.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat icon and tint. OFF shows the plain repeat icon in activeColor, ONE_TRACK
     * shows the repeat-one icon in normalColor, and ALL_TRACKS shows the plain icon in
     * normalColor. Any other mode falls back to the plain icon in activeColor.
     */
    private void updateRepeatIndicator (@NonNull Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int col = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(col);
                    color = normalColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service through its setRepeatMode method, but updates the local playlist by its
     * field. It then repaints the indicator, persists the mode name and shows the message if one
     * is given. Both targets are optional, so this also works before the service is bound or the
     * playlist is loaded.
     */
    private void setRepeatMode (@NonNull Playlist.RepeatMode mode,
                                String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Maps a RingtoneManager type to its localized label for error toasts. Any type other than
     * alarm, notification or ringtone throws IllegalArgumentException. setTrackAsSound, the only
     * caller, receives one of those three constants.
     */
    private String getRingtoneTypeName (int type)
    {
        int resourceId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resourceId);
    }

    /**
     * Treats a missing TelephonyManager as telephony being present. Only a device that reports
     * PHONE_TYPE_NONE is treated as phone-less, which hides and blocks the ringtone action.
     */
    private boolean hasTelephony ()
    {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks conditions in order and shows a toast for the first one that fails: external storage
     * mounted, a playlist present, the position valid, and the item not a live stream. It then
     * starts SetRingtoneService with the item, the playlist folder and the type. On a device
     * without telephony, a ringtone request is refused while notification and alarm requests still
     * go through.
     */
    private void setTrackAsSound (final int item, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // Example: asking for position 5 in a three-track playlist fails isValidIndex,
                // album stays null, and the could_not_get_selected_item toast is shown.
                AudioItem album = playlist.isValidIndex(item) ?
                        playlist.getItem(item) : null;

                if (album != null)
                {
                    if (album.type.isLiveStream())
                    {
                        int duration = Toast.LENGTH_LONG;

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), duration).show();
                    }
                    else
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The outcome comes back as the RINGTONE_SET or ERROR local broadcast,
                        // which SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", album);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
                    }
                }
                else
                {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
                }
            }
            else
            {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_no_playlist, duration).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pause button appears only when the caller reports playing and the service is playing
     * this screen's playlist; otherwise the play button appears. Example: while another screen's
     * list is playing, this screen still shows play. Missing buttons are looked up lazily and
     * skipped if absent.
     */
    private void updatePlayPauseButtons (boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the label on first use and silently skips the update if the layout has no such
     * view.
     */
    private void setCurrentTimeText (@NonNull String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText (@NonNull String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Marks the track as current locally, hands the whole playlist to the service and starts the
     * service's play action with the TRACK_INDEX extra. The adapter lookup only confirms that the
     * position exists. When no service is bound, nothing is sent, although the local current index
     * has already moved.
     */
    private void playTrack (final int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // Start position 0 and auto-resume off make the chosen track start from the
                // beginning instead of a remembered position.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", track);

                startService(intent);

                // Nulling titleView makes updateSeekBarAndControls see a null view and overwrite
                // the title with the service's now-playing text.
                titleView = null;

                if (serviceBound)
                    updateSeekBarAndControls();
                else
                {
                    // When the binding is not established yet, the bind uses the play intent.
                    // onServiceConnected then refreshes the controls, and bindRequested prevents
                    // onStart from binding again.
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last one that failed. A null URL gives false,
     * so onPrepareDialog skips the fetch and shows empty info.
     */
    private boolean differsFromLastHtml (String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Central test for whether the service's state concerns this screen. It needs both the service
     * and the local playlist, and compares them with Playlist.matches. Controls, broadcasts and
     * seek requests are all ignored when it is false.
     */
    private boolean isPlayingThisPlaylist ()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * that the path the cache service maps the name to exists on disk. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean cachedFileExists (String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * The value stored under this key must be a RepeatMode constant name, because loadRepeatMode
     * passes it to valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Written to the activity's own preferences by saveListPosition. Of these three keys, only
     * listIndex is read back here, by restoreListPosition.
     */
    private static final String PREF_CURRENT_INDEX = "currentTrack";
    private static final String PREF_LIST_POSITION = "listIndex";
    private static final String PREF_PLAYBACK_STATE = "playerState";

    private SharedPreferences getPrefs ()
    {
        return getSharedPreferences(PreferencesFilename, MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored. It returns null only when the preferences object is
     * null. An unknown stored name makes valueOf throw IllegalArgumentException, so writers must
     * use RepeatMode.name().
     */
    private Playlist.RepeatMode loadRepeatMode ()
    {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
                PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode ()
    {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
                PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Prefers the stored preference. The fallback chain, from the local playlist to the service to
     * OFF, runs only when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode ()
    {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for shuffle, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode ()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * On the first call, creates the adapter with this activity as context, click listener and
     * context-menu listener; on later calls, swaps in the current playlist. It then restores the
     * saved scroll position and consumes any pending autoplay once both a playlist and a service
     * exist. Without a recycler view it does nothing.
     */
    private void refreshList ()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio94219));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Autoplay starts only when the service is stopped, or paused on a different playlist,
        // because && binds tighter than ||. Example: if the service is paused on this same list,
        // the track is not restarted, but autoPlayTrack is still cleared so it cannot fire later.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist list = audioService.getPlaylist();
                boolean isSame = playlist.matches(list);

                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // With no explicit track and no pending request, there is nothing to start. The
                // early return leaves autoPlayPending as it was, which is already false.
                if (!autoPlayPending)
                    return;

                Playlist list = audioService.getPlaylist();
                boolean isSame = playlist.matches(list);

                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * The playlist travels through the manager's static last-playlist slot rather than as an
     * intent extra. The slot is filled before startService is called, and the intent carries only
     * the action and the JSON file name.
     */
    private void savePlaylist ()
    {
        Intent intent = new Intent("com.obvavik.shelat.Audio94219.PlaylistManager.action.SAVE", null, this,
                Audio94219_PlaylistManager.class);

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio94219_playlist.json");
        Audio94219_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the service, keeping the current track position
    private void syncServicePlaylist (Playlist updatedPlaylist)
    {
        // Does nothing without a service or a new list. When the service has no list yet, the new
        // one is handed over directly without carrying any state.
        if (audioService != null && updatedPlaylist != null)
        {
            Playlist oldList = audioService.getPlaylist();

            if (oldList != null)
            {
                Playlist.prepare();

                // When the service's list differs from the activity's list, the new list is handed
                // over only if it matches the old one; otherwise the service keeps its list and
                // the method returns. In both callers, playlist already holds updatedPlaylist at
                // this point.
                if (!oldList.isEqualTo(playlist))
                {
                    if (!oldList.matches(updatedPlaylist))
                        return;

                    // Carries the playing position over. The old index is kept if its item is
                    // still the service's current item; otherwise that item is searched for in the
                    // new list, first as an item and then by URI. Example: if the playing track
                    // moved from index 2 to 4, indexOf finds 4 and the new list is set to 4.
                    int index = oldList.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = updatedPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = updatedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1, or one outside the new list, is not applied, so the new list
                    // keeps its own current index.
                    if (updatedPlaylist.isValidIndex(index))
                        updatedPlaylist.setCurrentIndex(index);
                }

                // Copies the service's playback state so the new list reports the same playing,
                // paused or stopped state.
                updatedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(updatedPlaylist);
            // Reset so the next start from the service does not reuse a position from the old
            // list.
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the results of the playlist manager. Its action strings must match the filter built
     * in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio94219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the old
                // list. It is true when the service plays a matching list, or is bound with no
                // list at all. It is read as (a && b && c) || (a && d), so true always implies a
                // non-null audioService.
                boolean keepPlaying =
                        audioService != null && audioService.getPlaylist() != null &&
                                audioService.getPlaylist().matches(playlist) ||
                                audioService != null && audioService.getPlaylist() == null;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio94219_PlaylistManager.getLastPlaylist();

                if (list != null)
                {
                    // The loaded list's own modes are overwritten with the stored preferences, so
                    // the user's last shuffle and repeat choices always win.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back to the JSON file right after loading.
                    savePlaylist();

                    if (keepPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarAndControls();

                    // Restarts the blinking time label when the service is paused on this list,
                    // matching what the Paused broadcast does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else
            if ("com.obvavik.shelat.Audio94219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else
            if ("com.obvavik.shelat.Audio94219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same takeover as the loaded case, but without savePlaylist, since expandPlaylist
                // already asks the manager to save after expanding. The refresh spinner stops
                // whether or not a list came back.
                boolean keepPlaying =
                        audioService != null && audioService.getPlaylist() != null &&
                                audioService.getPlaylist().matches(playlist) ||
                                audioService != null && audioService.getPlaylist() == null;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio94219_PlaylistManager.getLastPlaylist();

                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (keepPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else
            if ("com.obvavik.shelat.Audio94219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.obvavik.shelat.Audio94219.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has visible handling here, which stops the spinner. The
                // status string must be a PlaylistStatus name, because valueOf throws on anything
                // else.
                String value = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");

                if (value != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Fills the manager's last-playlist slot with an empty playlist that carries the id, source,
     * current modes and owner class. It then asks the manager to build the tracks from the four
     * array resources and save them to the JSON file. The reply arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist ()
    {
        Intent intent = new Intent("com.obvavik.shelat.Audio94219.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio94219_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio94219/playlist_49";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio94219_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio94219_track_files);

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio94219_track_titles);

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio94219_track_descriptions);

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio94219_track_types);

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio94219_playlist.json");

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        // If the menu is not built yet, the request is kept in startProgressPending.
        showRefreshAction();
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to the top when nothing
     * is stored. It reads the activity's own preferences, not PreferencesFilename.
     */
    private void restoreListPosition ()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt(PREF_LIST_POSITION, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Runs from onPause and before a refresh. It stores the first fully visible row plus, when a
     * playlist exists, its playback state and current index, and commits synchronously.
     */
    private void saveListPosition ()
    {
        if (layoutManager != null)
        {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row fits entirely, for
            // example one row taller than the screen. That case is stored as 0 so
            // restoreListPosition gets a valid position.
            if (visiblePosition == -1)
                visiblePosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(PREF_LIST_POSITION, visiblePosition);

                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYBACK_STATE,
                                playlist.playerState.name());

                        editor.putInt(PREF_CURRENT_INDEX,
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions are ignored. Otherwise the tapped row plays and an analytics play event
     * is logged.
     */
    @Override
    public void onItemClick (int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        audioEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio94219");
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
     * three are empty, then appends the URL when hasUrl is true. Example: title "Intro", artist
     * "Band", album "Live" gives "Intro (Band, Live)". An item without a title falls back to its
     * URI, and a null item gives empty text. The result is always wrapped in the listening_to
     * string.
     */
    private String describeItem (AudioItem item)
    {
        String desc = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                StringBuilder sb = new StringBuilder(title);

                if (hasArtist || hasAlbum || hasYear)
                {
                    sb.append(" (");

                    if (hasArtist)
                    {
                        sb.append(artist);

                        if (hasAlbum)
                            sb.append(", ").append(album);

                        if (hasYear)
                            sb.append(", ").append(year);
                    }
                    else
                    if (hasAlbum)
                    {
                        sb.append(album);

                        if (hasYear)
                            sb.append(", ").append(year);
                    }
                    else
                    if (hasYear)
                        sb.append(year);

                    sb.append(")");
                }

                desc = sb.toString();

                if (item.hasUrl())
                {
                    if (desc.length() > 0)
                        desc += " ";

                    desc += item.uri;
                }
            }
            else
            {
                String itemUri = item.uri;

                if (itemUri != null)
                {
                    int itemSize = itemUri.length();

                    if (itemSize > 0)
                        desc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id holds the row position, which onContextItemSelected reads back. Track info
     * is offered only for a non-null item, and ringtone only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the playlist position. NO_ID (-1) is passed to super before any group is
     * examined, and unknown groups reach super through the handled flag.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();

        switch (itemId)
        {
            case View.NO_ID:
                return super.onContextItemSelected(item);
        }

        boolean handled = true;

        switch (groupId)
        {
            case 6:
               // Showing dialog 3 creates the progress dialog. Its onPrepareDialog branch then
               // starts the metadata fetch for pendingItem.
               if (playlist != null)
                {
                    AudioItem element = playlist.getItem(itemId);

                    if (element != null)
                    {
                        pendingItem = element;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // The system write-settings permission, needed from API 23, is checked first. If
                // it is granted, handleWritePermission goes straight to the storage permission. If
                // not, the settings screen round trip continues in onActivityResult with the
                // stored request and position.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        handleWritePermission(1, itemId);
                    else
                        requestSettingsPermission(1, itemId);
                }

                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        handleWritePermission(2, itemId);
                    else
                        requestSettingsPermission(2, itemId);
                }

                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        handleWritePermission(3, itemId);
                    else
                        requestSettingsPermission(3, itemId);
                }

                break;

            case 4:
                if (shareAllowed)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            String desc = describeItem(audioItem);

                            // Falls back to "listening to <app name>" when the item yields no text
                            // at all.
                            if (desc.length() == 0)
                                desc = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                        }
                        else
                        {
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
                        }
                    }
                    else
                    {
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.error_no_playlist, duration).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }

                break;

            // Downloads the track and then plays it. It builds a PLAY intent for AudioService
            // carrying the track index, playlist id, manager prefix, optional title and a pending
            // intent that reloads the saved playlist, and wraps it in a PendingIntent for the
            // cache service's download. Each PendingIntent gets a fresh request code from
            // IdGenerator, because with flags 0 PendingIntents that differ only in extras would
            // otherwise resolve to the same one.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                    {
                        int intentId = IdGenerator.next();

                        String trackName = audioItem.title;

                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this,
                                AudioService.class);

                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio94219_PlaylistManager.getActionPrefix());

                        if (trackName != null && !trackName.isEmpty())
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", trackName);

                        Intent loadIntent = Audio94219_PlaylistManager.createLoadIntent(this,
                                "Audio94219_playlist.json");

                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, intentId, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            // Calls the bound cache service directly when it is available;
                            // otherwise the same request goes out as a DOWNLOAD intent to
                            // AudioCacheService.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }

                            audioEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio94219");
                        }
                        else
                        {
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, duration).show();
                        }
                    }
                }

                break;

            // Download without autoplay, offered only for downloadable items that are not live
            // streams. It goes through the bound cache service when possible, otherwise through a
            // DOWNLOAD intent.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            audioCacheService.download(audioItem.uri);
                    }
                }

                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }

                break;

            case 14:
            case 15:
                playTrack(itemId);

                audioEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio94219");

                break;

            // Pause and stop act only when the service plays this list and the chosen row is its
            // current track. Other rows are silently ignored.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean isSame = playlist.matches(audioService.getPlaylist());

                    if (isSame && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }

                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean isSameList = playlist.matches(audioService.getPlaylist());

                    if (isSameList && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }

                break;

            // Rewinds to the start. For this list's current track, the service seeks to 0 and the
            // cache's stored progress is reset. For any other track, only the stored progress is
            // reset, and only if the cache service is bound. The list is redrawn so the rows show
            // the reset progress.
            case 18:
                if (audioService != null && playlist != null)
                {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    boolean refreshPending = false;

                    if (playlist.matches(oldPlaylist) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);

                        refreshPending = true;
                    }
                    else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        refreshPending = true;
                    }

                    if (refreshPending)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            // Deletes the downloaded copy through the bound cache service, or through a DELETE
            // intent when it is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem element = playlist.getItem(itemId);

                    if (element != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteDownload(element.uri);
                        else
                        {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", element.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                handled = false;
                break;
        }

        // handled is false only for unknown groups, so super sees only those.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio94219_activity_title);

        // Inflates the transport controls from their stub. Setting the inflated id to NO_ID keeps
        // the id that the music_controls layout itself declares on its root.
        ViewStub stubView = (ViewStub)findViewById(R.id.music_controls);

        if (stubView != null)
        {
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(View.NO_ID);

            View view = stubView.inflate();

            if (view == null)
                stubView.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The layout must contain the recycler; it is used here without a null check.
        // setHasFixedSize is set because row changes never resize the list itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        boolean trackInfoPending;

        // Restores the permission request, track info and refresh state. A restored pendingItem
        // marks a fetch as pending even when the dialog flag was false.
        if (savedInstanceState != null)
        {
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTitleText(statusText);

            startProgressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();

        if (intent != null)
        {
            // The autoplay extra is read only on a fresh start, so recreating the activity after
            // rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is still loading or expanding, no second request is made; the result
        // arrives later through the receiver registered in onStart.
        if (!Audio94219_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio94219_track_types,
                    R.array.Audio94219_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Loads with a max age of one day (86,400,000 ms) normally, but with 0 while the
                // track info dialog is open or a fetch is pending.
                long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four arrays and listed
                // at once. An expandable one is listed only when PLAYLIST_LOADED or
                // PLAYLIST_EXPANDED arrives.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Audio94219/playlist_49";

                builder = builder.fromResources(this, R.array.Audio94219_track_files,
                        R.array.Audio94219_track_titles, R.array.Audio94219_track_descriptions,
                        R.array.Audio94219_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // After recreation these flags come from the saved state. Only a fresh start
            // recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio94219_track_types,
                        R.array.Audio94219_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio94219_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adView);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyToolbarColors to derive its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart ()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds both services once per start and sets bindRequested first, so a repeated onStart
        // before the connection arrives does not bind twice. PLAYER_TYPE 0 goes with the START
        // action.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.obvavik.shelat.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers use LocalBroadcastManager, so only broadcasts sent within this app's process
        // reach them. Each one is created only when its field is null.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio94219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio94219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio94219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio94219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio94219.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Until onServiceConnected fires, this shows the reset state: disabled seek bar, zero
        // times and the no-track title.
        updateSeekBarAndControls();
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the scroll position and playback fields every time the screen leaves the foreground.
     */
    @Override
    public void onPause ()
    {
        super.onPause();
        saveListPosition();
        resumingFromRetain = false;
    }

    @Override
    public void onResume ()
    {
        super.onResume();
    }

    @Override
    protected void onRestart ()
    {
        super.onRestart();

        // Only expandable playlists reload on restart. Any status other than EXPANDED or SAVED
        // leaves the current list in place.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio94219_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                // Reload playlists
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        resumingFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key must match what onCreate reads, including the spelling "LastBad7Html". The scroll
     * offset is measured only while the track info dialog is showing; otherwise the last known
     * value is saved.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingPermissionType", pendingPermissionType);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop ()
    {
        super.onStop();

        // Saves only expandable playlists, and only when the manager is not already saving or
        // expanding, so two writes to the JSON file do not overlap.
        if (playlistExpandable && !Audio94219_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both services are unbound together because onStart binds them together. Clearing both
        // flags lets the next onStart bind again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            cacheServiceBound = false;
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped so they are looked up again after restart; a null titleView also
        // lets the next control refresh rewrite the title.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Stops the blinker and cancels any running metadata task, so no callback runs against the
     * destroyed activity.
     */
    @Override
    public void onDestroy ()
    {
        blinker.stop();
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    /**
     * Refreshes the controls from the service. The seek bar is looked up on every call, because
     * onStop nulls it.
     */
    private void updateSeekBarAndControls ()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            int dur;

            // Active branch: runs only when the service plays this playlist and has a track. The
            // seek bar range becomes the track duration, and -1 from getPosition or getDuration
            // shows "0:00".
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when the view is not found yet, no status text
                    // exists or it still shows no_track, so an error message set from a broadcast
                    // survives. Example: after the ERROR broadcast sets a message, a later refresh
                    // keeps it.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    dur = audioService.getDuration();
                    setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");

                    // Starts the once-a-second progress loop, which reposts itself only while the
                    // service keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. Programmatic setProgress calls arrive with
                        // fromUser false, so updates from the service never loop back into seekTo.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Inactive branch: disables seeking, zeroes both times, shows no_track, stops the
                // blinker and redraws the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTitleText(getString(R.string.no_track));
                resetTimeView();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString(R.string.Audio94219_activity_title);
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the "on" item, and unknown repeat modes check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;

                switch (mode)
                {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;

                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem checkedItem = submenu.findItem(id);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = submenu.findItem(id);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Replaces the refresh item with a progress view. If the menu is not built yet, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction ()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        }
        else
            startProgressPending = true;
    }

    /**
     * Restores the plain refresh item and drops any remembered spinner request.
     */
    private void hideRefreshAction ()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);

        startProgressPending = false;
    }

    /**
     * Ignores null or empty messages and reuses the single toast, so a new message replaces the
     * one on screen.
     */
    private void showToast (String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items work only with a playlist present; otherwise handled stays false and
            // super receives the selection.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));

                handled = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                int duration = Toast.LENGTH_LONG;
                int stringId;

                stringId = R.string.no_current_track;
                handled = true;
                Toast.makeText(this, stringId, duration).show();

                break;

            // Saves the scroll position first, so the expanded list can restore it when
            // refreshList runs after PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                audioEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio94219");

                handled = true;
                break;

            case R.id.share:
            {
                String activeItem = "";

                // Prefers the service's current track: "listening to" plus its now-playing text,
                // with the URL appended when there is one. This branch uses any service track, not
                // only one from this playlist. Without a service track, it describes the local
                // current item, and as a last resort the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        activeItem = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (activeItem.length() > 0)
                            activeItem += " ";

                        activeItem += audioItem.uri;
                    }
                }
                else
                if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                        activeItem = describeItem(playlist.getCurrentItem());
                }

                if (activeItem.length() == 0)
                    activeItem = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, activeItem);
                startActivity(shareIntent);
                handled = true;
            }
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInMenu set, the share item is forced into the toolbar with its icon; otherwise
        // it is removed.
        if (shareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // Only expandable playlists keep the refresh item. A spinner requested before the menu
        // existed starts now that the item can be found.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * statusText records the text even when the view is missing. It is saved with the instance
     * state and compared against no_track elsewhere.
     */
    private void setTitleText (@NonNull String text)
    {
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 fills the track info view from the trackInfo fields, and dialog 3 starts the
        // metadata fetch. onPrepareDialog runs before every showing, so both steps repeat each
        // time.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    // An empty or missing title is shown as track_has_no_title; the title section
                    // is never hidden.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);

                    textView.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional section is shown with its heading and divider only when its text
                // is non-empty, and collapsed with GONE otherwise. The same pattern repeats for
                // album, year, stream info and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted rather than applied at once, so it runs after
                            // the dialog has laid out the description and the saved offset can be
                            // reached.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run ()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else
        if (id == 3)
        {
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;

                // Live streams use StreamInfoTask2 for station details. A URL that already failed
                // skips the network and goes straight to showTrackInfo with empty info.
                if (item.type.isLiveStream())
                {
                    if (differsFromLastHtml(item.uri))
                    {
                        pendingItem = item;
                        Downloader.DownloadListener streamListener =
                                new Downloader.DownloadListener()
                        {
                            @Override
                            public void onDownloaded (TrackInfo2 info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError (String url, int code)
                            {
                                // Only the no-status-page and bad-HTML codes record the URL as
                                // failed, so other errors do not block a later retry.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML)
                                    lastBadHtml = url;
                            }
                        };

                        StreamInfoTask2 liveStreamInfoTask = new StreamInfoTask2(streamListener);
                        // Kept in currentTask so cancelling the progress dialog can stop the
                        // fetch.
                        currentTask = liveStreamInfoTask;
                        liveStreamInfoTask.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, TrackInfo2.empty());
                }
                else
                {
                    pendingItem = item;
                    TrackInfoCallback trackListener =
                            new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo (TrackInfo info)
                        {
                            showTrackInfo(item, TrackInfo2.empty());

                            // The tags are set after showTrackInfo has emptied them
                            if (info != null)
                                handler.post(new Runnable()
                                {
                                    public void run ()
                                    {
                                        // This runnable is posted after the one showTrackInfo
                                        // posted to the same handler, so it runs second.
                                        // removeDialog followed by showDialog rebuilds dialog 2,
                                        // and onPrepareDialog then fills the tag sections.
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        removeDialog(2);
                                        showDialog(2);
                                    }
                                });
                        }
                    };

                    // Asset tracks are opened from the APK assets. The path gets the playlist
                    // folder as a prefix when one is set; example: folder "music" and URI "a.mp3"
                    // open "music/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackListener);
                        currentTask = assetInfoTask;

                        try
                        {
                            String filename = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;

                            if (playlistFolder != null && !"".equals(playlistFolder))
                                filename = playlistFolder + "/" + filename;

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // posted runnable closes the progress dialog and shows a title-only
                            // info dialog.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                    }
                                });
                        }
                    }
                    else
                    {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackListener);
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // closed and a toast reports the failure.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        public void run ()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio94219.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
    }

    /**
     * May be called from task callbacks. It clears the fetch state immediately but posts all
     * dialog work to the UI handler. info is compared by reference with TrackInfo2.empty(), so
     * both null and the empty instance give a title-only view.
     */
    private void showTrackInfo (final AudioItem item, final TrackInfo2 info)
    {
        currentTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                public void run ()
                {
                    removeDialog(3);

                    String title, shoutcast;

                    if (info != null && info != TrackInfo2.empty())
                    {
                        String crlf = System.getProperty("line.separator");

                        // Example: item title "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune". Without a song title only the item title is
                        // used.
                        if (info.getSongTitle().length() > 0)
                            title = item.title + crlf + crlf + info.getSongTitle();
                        else
                            title = item.title;

                        StringBuilder shoutcastInfo = new StringBuilder();

                        // Any non-zero status counts as online. The block then lists current,
                        // unique, peak and maximum listeners and the bitrate, one per line.
                        String status = info.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        shoutcastInfo.append(status).append(crlf).
                                append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)).append(crlf).
                                append(getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)).append(crlf).
                                append(getString(R.string.metadata_max_listeners,
                                        info.maxListeners)).append(crlf).
                                append(getString(R.string.metadata_bitrate, info.bitrate));

                        shoutcast = shoutcastInfo.toString();
                    }
                    else
                    {
                        title = item.title;

                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Tags are cleared here. The TrackInfoCallback fills artist, album and year
                    // afterwards for non-live tracks.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog (int id)
    {
        switch (id)
        {
            default:
                return super.onCreateDialog(id);

            // Inflates a new view every time the dialog is created, so removeDialog(2) followed by
            // showDialog(2) gets fresh views. Both OK and cancel clear showingTrackInfo.
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick (DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel (DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            }

            case 3:
            {
                // Indeterminate progress shown while metadata loads. Cancelling it cancels the
                // task, clears pendingItem and removes the dialog so the next showDialog(3) builds
                // a new one.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel (DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return pd;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult (final int requestCode,
                                            @NonNull final String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            // Request codes 1 to 3 are the request kinds set by handleWritePermission.
            // pendingPermissionType supplies the track position, restored from the saved state if
            // the activity was recreated during the prompt. A denial does nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);

                break;
        }

        // Cleared on every path, including unknown request codes, so a stale request cannot be
        // replayed later.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestSettingsPermission uses for the write-settings screen. If
        // the permission is now granted, the flow continues to the storage step with the stored
        // pair; otherwise the pair is discarded. super is always called.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                    handleWritePermission(pendingPermissionRequest, pendingPermissionType);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The write-settings permission needs a runtime check only from API 23 (M). Earlier versions
     * grant it at install, so this returns true.
     */
    private boolean canWriteSettings ()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request kind and track position before asking, because they are needed again in
     * onActivityResult and are saved across recreation. Declining or cancelling the dialog clears
     * them.
     */
    private void requestSettingsPermission (int requestId, int pendingResourceId)
    {
        pendingPermissionRequest = requestId;
        pendingPermissionType = pendingResourceId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick (DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.
                                        ACTION_MANAGE_WRITE_SETTINGS);

                                // A package: URI opens the settings page for this app's own
                                // write-settings permission.
                                intent.setData(Uri.parse("package:com.obvavik.shelat"));
                                startActivityForResult(intent, 50);

                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel (DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Storage permission step, the last gate before setTrackAsSound. The pair is stored first,
     * because a system prompt answers through onRequestPermissionsResult. The rationale dialog
     * reads pendingPermissionRequest when the user taps, and then uses it as the request code.
     */
    private void handleWritePermission (int requestId, int pendingResourceId)
    {
        pendingPermissionRequest = requestId;
        pendingPermissionType = pendingResourceId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick (DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio94219.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);

                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel (DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        }
        else
        {
            // Permission already granted: the sound is set at once and the pending pair is
            // cleared.
            switch (requestId)
            {
                case 1:
                    setTrackAsSound(pendingResourceId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(pendingResourceId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(pendingResourceId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Stops the blinker and leaves the time label visible. It does nothing until currentTimeView
     * has been found.
     */
    private void resetTimeView ()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected (ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef. From here on, the service is the
            // source for the controls and for reconciling playlists.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            updateSeekBarAndControls();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist list = audioService.getPlaylist();

                // A service with no list, or an empty one, takes this screen's playlist.
                if (list == null || list.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                if (playlist.matches(list))
                {
                    playlist = list;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(list);
                }

                // An explicit track from the launching intent takes priority over autoPlayPending.
                // Unlike refreshList, this plays regardless of the service's current state.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected (ComponentName className)
        {
            // Only serviceBound is cleared; the service reference and bindRequested are left as
            // they are.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Runs on every connection, which happens after each onStart bind. It calls switchToCache,
        // then requestMergeAndDelete, each with its own cache file name.
        public void onServiceConnected (ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio94219_cache.dat");
        }

        public void onServiceDisconnected (ComponentName className)
        {
            cacheServiceBound = false;
            infoTask = null;
        }
    };

    /**
     * The same listener serves both buttons, so callers switch on which. Back or an outside tap
     * goes to cancelListener instead.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable ()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    /**
     * -1 means no swatch color, so the primary text color of the toolbar theme is used when that
     * theme resolves; otherwise normalColor keeps its current value. activeColor is the theme's
     * secondary text color, with normalColor as fallback. Plain controls get normalColor and the
     * two indicators get activeColor.
     */
    private void applyToolbarColors (int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

                normalColor = swatchColor;
            }
        }
        else
            normalColor = swatchColor;

        activeColor = normalColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
        }

        ImageView buttonView = (ImageView)findViewById(R.id.play);

        if (buttonView != null)
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView)findViewById(R.id.pause);

        if (buttonView != null)
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView labelView = (TextView)findViewById(R.id.track_title);

        if (labelView != null)
            labelView.setTextColor(normalColor);

        labelView = (TextView)findViewById(R.id.time_current);

        if (labelView != null)
            labelView.setTextColor(normalColor);

        buttonView = (ImageView)findViewById(R.id.prev);

        if (buttonView != null)
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView)findViewById(R.id.next);

        if (buttonView != null)
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (buttonView != null)
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView)findViewById(R.id.indicator_repeat);

        if (buttonView != null)
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        labelView = (TextView)findViewById(R.id.time_total);

        if (labelView != null)
            labelView.setTextColor(normalColor);
    }

    @Override
    protected void onToolbarSwatchReady (int swatchColor, int swatchTextColor)
    {
        // -1 means the swatch has no color, which leaves the controls' background unchanged. The
        // swatch text color still goes to applyToolbarColors, where -1 again means the theme
        // colors.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(swatchTextColor);
    }

    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad();

        // Loads the content ad again once the delayed ad load fires.
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    @Override
    protected void setContentView ()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick (View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
            // Hands the playlist to the service and plays from its current index, or from track 0
            // when there is no playlist.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    int track = 0;

                    if (playlist != null)
                        track = playlist.getCurrentIndex();

                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", track);

                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    audioEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio94219");
                }

                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }

                break;

            // Previous and next go to the service only while it plays this list. Otherwise they
            // only move the local selection and redraw the rows, without starting playback.
            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
                else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_no_playlist, duration).show();
                }

                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                else
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_no_playlist, duration).show();
                }

                break;

            case R.id.indicator_shuffle:
                // Toggles between sequential and shuffle and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                break;

            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // at each step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

                break;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to AudioService broadcasts. Anything that arrives while the service is not playing
     * this screen's playlist is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            AudioService.PlaybackState state;

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name. valueOf throws on an unknown name
                // and on null.
                state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state)
                {
                    // While preparing, the screen already shows the pause button, the new
                    // now-playing title and a zero position.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        resetTimeView();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        resetTimeView();
                        break;

                    // While paused, the time label blinks until a Playing, Preparing or Stopped
                    // state calls resetTimeView.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeView();

                        // When stopped, a title is blanked unless it is the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");

                        break;
                }

                // The rows are redrawn after every state change so their per-track indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only once the seek bar has been found.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else
            if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. A non-empty text arriving while the service is
                // stopped blanks the title instead, unless the title currently shows no_track.
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTitleText(text);
            }
            else
            if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.obvavik.shelat.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title text, and later refreshes leave them in place.
                String value = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");

                if (value != null)
                    setTitleText(value);
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the disk, network and playback state in the
     * background. The audio field must be assigned before execute, because doInBackground reads
     * every value through it. The raw AsyncTask returns the changed flag as an Object holding a
     * Boolean.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio94219 audio;

        @Override
        protected final Object doInBackground (Object[] params)
        {
            boolean changed = false;

            // Without a playlist or the cache service, nothing is checked and false is returned.
            if (audio.playlist != null && audio.audioCacheService != null)
            {
                boolean canWifi = NetworkState.isWifi();
                boolean canDownload = NetworkState.isOnline();

                if (audio.audioService != null)
                {
                    boolean samePlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                    // When another list is playing, an empty item stands in for the active track.
                    AudioItem activeItem = samePlaylist ?
                            audio.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = audio.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isActive = item.isSameTrack(activeItem);

                            if (audio.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);

                                // A pinned entry is marked not downloaded unless Wi-Fi is reported
                                // and its file exists. Example: a pinned track whose file is
                                // present, checked while on mobile data, gets
                                // setDownloaded(false).
                                if (cacheItem.pinned)
                                {
                                    boolean update = !(canWifi && audio.cachedFileExists(cacheItem.fileName));

                                    if (update)
                                    {
                                        audio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean update = canWifi && audio.cachedFileExists(cacheItem.fileName);

                                    if (update)
                                        audio.audioCacheService.setDownloaded(uri, true);
                                    else
                                        audio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading when the device is online, if
                                // the item is downloadable and not a live stream.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        audio.audioCacheService.download(item.uri);
                                }
                                else
                                if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!samePlaylist || !isActive)
                                    {
                                        audio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The active track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && isActive)
                            {
                                if (audio.audioService.isPlaying())
                                {
                                    audio.audioCacheService.setState(uri, audio.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else
                                if (audio.audioService.isPaused())
                                {
                                    audio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the pinned and downloaded checks run.
                    int numItems = audio.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (audio.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    boolean exists = canWifi && audio.cachedFileExists(cacheItem.fileName);

                                    if (!exists)
                                    {
                                        audio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = canWifi && audio.cachedFileExists(cacheItem.fileName);

                                    if (exists)
                                        audio.audioCacheService.setDownloaded(uri, true);
                                    else
                                        audio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled ()
        {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute (Object result)
        {
            boolean isChanged = (Boolean)result;

            if (!isCancelled() && isChanged && audio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the max age in milliseconds. The
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist (long maxAge)
    {
        Intent intent = new Intent("com.obvavik.shelat.Audio94219.PlaylistManager.action.LOAD",
                null, this, Audio94219_PlaylistManager.class);

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio94219_playlist.json");

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Moves the seek bar and time label once a second. It reposts itself only while the service is
     * playing and stops once the service is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run ()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int seek = audioService.getPosition();

                if (seek != -1)
                {
                    seekBar.setProgress(seek);
                    setCurrentTimeText(TimeFormatter.format(seek));
                }
                else
                {
                    // -1 is passed through unchanged; SeekBar clamps values below its minimum, so
                    // the bar shows the start.
                    seekBar.setProgress(seek);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Used while the service is paused: each tick toggles the time label between visible and
     * invisible, and resetTimeView stops it with the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        public void run ()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
