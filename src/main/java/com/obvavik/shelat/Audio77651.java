/*
 * Drives a screen that lists a fixed set of audio tracks and plays them through a bound playback
 * service, while a second bound cache service tracks downloads. The playlist comes straight from
 * resource arrays, or, when it is expandable, from a playlist manager service that loads, expands
 * and saves it and reports back by local broadcast. Button, menu and list clicks become intents to
 * the playback service, and its state broadcasts update the seek bar, title and buttons. The
 * playlist, audioService and cacheService fields are shared by every path: services are bound in
 * onStart and unbound in onStop. Context-menu actions set a track as a ringtone, notification or
 * alarm sound after permission steps, or show a track-info dialog.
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
 * Activity for one audio playlist; it handles its own control clicks and receives row clicks and
 * row context-menu requests from PlaylistAdapter.
 */
public class Audio77651
        extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppUtils; the share
     * actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Toolbar swatch colour, stored only when onToolbarSwatchReady gets a real colour (not -1),
     * and painted behind the music controls.
     */
    private int swatchColor;

    private boolean configRetained;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource playlist must be expanded by the playlist manager; it picks the load,
     * expand or build path in onCreate, triggers saving in onStop and reloading in onRestart, and
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of refreshPlaylistView or onServiceConnected that finds both a playlist
     * and a service plays track 0 and clears the flag; onCreate always starts it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is consumed
     * once, by refreshPlaylistView or onServiceConnected, whichever first finds the playlist and
     * service ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1 for
     * none; it is kept with pendingTrack across dialogs, the system settings screen and
     * recreation.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, -1 for none; every decline or
     * completion path resets it with pendingType.
     */
    private int pendingTrack = -1;

    /**
     * Player type read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Audio77651.CacheSyncTask cacheTask;

    /**
     * Background pass over the playlist that brings the cache service's records in line with files
     * on disk and with the player's state; it returns a Boolean saying whether any record changed,
     * and onPostExecute redraws the list when it did. The activity field must be set before
     * execute, as doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity whose playlist, cacheService and audioService fields are read from the
         * background thread.
         */
        Audio77651 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Both a playlist and a bound cache service are needed; otherwise the pass changes
            // nothing and returns false.
            if (playlist != null && activity.cacheService != null)
            {
                // Network state is read once per pass so that every item is judged against the
                // same conditions.
                boolean networkIsUnmetered = NetworkState.isWifi();
                boolean networkIsOnline = NetworkState.isOnline();

                int i;
                int count;

                // If we're playing, reflect that state in the item.
                if (activity.audioService != null)
                {
                    // True when the player holds a playlist matching this one, which is the only
                    // case in which per-item playback states are written.
                    boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    // With another playlist in the player an empty item is used, so isSameTrack is
                    // false for every row and no row is treated as current.
                    if (playlistIsPlaying)
                        audioItem = activity.audioService.getCurrentItem();
                    else
                        audioItem = AudioItem.empty();

                    count = activity.playlist.size();
                    changed = false;
                    // The loop also stops when the task is cancelled; the partial result is then
                    // ignored because onPostExecute checks isCancelled.
                    for (i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            // Find out if the item is the currently active item.
                            boolean playlistItemIsCurrent = item.isSameTrack(audioItem);

                            // Only items that already have a cache record are reconciled; the
                            // others are left alone apart from the playback-state step below.
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned record stays downloaded only when the network is
                                // unmetered and the file exists; on a metered or offline network
                                // itemIsDownloaded stays false, so setDownloaded(false) is called
                                // even if the file is present.
                                if (cacheItem.pinned)
                                {
                                    // If it's pinned, unpin it unless it's still on disk and we're on an unmetered network.
                                    boolean itemIsDownloaded = false;
                                    if (networkIsUnmetered)
                                    {
                                        itemIsDownloaded = activity.isFileCached(cacheItem.fileName);
                                    }
                                    if (!itemIsDownloaded)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }

                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean itemIsDownloaded = false;
                                    if (networkIsUnmetered)
                                    {
                                        itemIsDownloaded = activity.isFileCached(cacheItem.fileName);
                                    }

                                    // Otherwise, we reset it to NONE.
                                    if (itemIsDownloaded)
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // If we're online, and the item is queued, we really should be downloading it.
                                if (networkIsOnline && cacheItem.state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // If the item is no longer playing, reset the cache state to STOPPED.
                                    if (!playlistIsPlaying || !playlistItemIsCurrent)
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // For the player's current track the state comes from the service:
                            // playing gives STREAMING or PLAYING depending on isStreaming, paused
                            // gives PAUSED; any other service state writes nothing, because
                            // playerIsActive stays false.
                            if (playlistIsPlaying && playlistItemIsCurrent)
                            {
                                CacheItem.CacheState state;

                                boolean playerIsActive = false;

                                // If we're playing, we can set the state to PLAYING or STREAMING.
                                // If we're paused, we can set the state to PAUSED.
                                if (activity.audioService.isPlaying())
                                {
                                    playerIsActive = true;
                                    if (activity.audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    playerIsActive = true;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    state = CacheItem.CacheState.NONE;
                                }

                                if (playerIsActive)
                                {
                                    activity.cacheService.setState(url, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound playback service only the pinned and downloaded records are
                    // reconciled; playback states are not touched because nothing is known about
                    // the player.
                    count = activity.playlist.size();
                    changed = false;
                    for (i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned)
                                {
                                    boolean itemIsDownloaded = false;
                                    if (networkIsUnmetered)
                                    {
                                        itemIsDownloaded = activity.isFileCached(cacheItem.fileName);
                                    }

                                    if (!itemIsDownloaded)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean itemIsDownloaded = false;
                                    if (networkIsUnmetered)
                                    {
                                        itemIsDownloaded = activity.isFileCached(cacheItem.fileName);
                                    }

                                    // Otherwise, we reset it to NONE.
                                    if (itemIsDownloaded)
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the whole adapter is redrawn only when the task finished
         * uncancelled and at least one record changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.playlistView != null)
                    {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * builds for that name exists on disk; a null or empty name gives false without touching the
     * file system.
     */
    private boolean isFileCached(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type)
    {
        String text;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return text;
    }

    /**
     * From Android M on, changing system sounds needs the write-settings grant checked by
     * Settings.System.canWrite; earlier versions need no such grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean isOK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            isOK = Settings.System.canWrite(this);
        }
        else
            isOK = true;

        return isOK;
    }

    /**
     * Records the pending request, then asks for confirmation; OK opens the system write-settings
     * screen with REQUEST_CHANGE_SETTINGS, and onActivityResult resumes through
     * requestRingtonePermission when the user returns. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int track)
    {
        pendingType = type;
        pendingTrack = track;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own toggle.
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                        break;

                    // showConfirmDialog wires this same listener to the negative button too, so
                    // any button other than OK lands here and drops the request.
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    // The request code is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound.
    private void requestRingtonePermission(final int type, int track)
    {
        // The request is recorded first, because the result arrives later in
        // onRequestPermissionsResult, which needs pendingTrack to know which track to set.
        pendingType = type;
        pendingTrack = track;

        // Without storage permission the user is shown the rationale first when the system asks
        // for it, otherwise asked directly; with permission granted the sound is set at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType doubles as the request code, so
                                // onRequestPermissionsResult maps code 1, 2 or 3 back to the same
                                // sound type.
                                ActivityCompat.requestPermissions(Audio77651.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // Last resort...request permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Type 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other value
            // sets nothing but still clears the pending request below.
            switch (type)
            {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Checks run in order and each failure ends with a toast: external storage mounted, a playlist
     * present, a valid index with a non-null item, not a live stream, and for ringtones a phone
     * radio. Only when all pass is SetRingtoneService started with the item, the playlist folder
     * and the sound type.
     */
    private void setAsSound(int track, int type)
    {
        boolean storageMounted;
        storageMounted = isExternalStorageMounted();

        if (!storageMounted)
        {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An out-of-range index leaves item null and ends in the error toast instead of an
                // exception from getItem.
                if (playlist.isValidIndex(track))
                {
                    item = playlist.getItem(track);
                }

                if (item != null)
                {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream)
                    {
                        String typeName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder goes along with the item so the service can find the file
                        // relative to the playlist's folder.
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * True only in the fully mounted state; read-only and other states count as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Used to register and unregister the three local receivers in onStart and onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * Set once the audio connection reports in; bindRequested below is set as soon as bindService
     * is called, so onStop also unbinds a bind that is still in flight.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * Feature switches, all on here, that gate the matching context-menu entries and their
     * handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio77651_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Builds the event name from the type label, lower-cased: "Audio" becomes "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A colour of -1 means no swatch was found, so the controls keep their background;
     * applyThemeColors still runs and itself treats a -1 accent as "derive it from the toolbar
     * theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
        if (color != -1)
        {
            swatchColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestRingtonePermission; a grant sets
     * pendingTrack as that sound, a denial does nothing, and other codes go to the superclass.
     * Example: code 2 granted with pendingTrack 4 sets track 4 as the notification sound. The
     * pending pair is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty result array, which the system delivers when the request is
                // interrupted, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * After the write-settings screen closes, the grant is checked again rather than relying on
     * resultCode; if it is now allowed, requestRingtonePermission is re-entered to handle the
     * storage permission step. The superclass always sees the result afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CHANGE_SETTINGS:
                if (canWriteSettings())
                {
                    int type = pendingType;
                    // Both halves of the pending request must still be set; a dialog may have
                    // cleared them while the settings screen was open.
                    if (type != -1 && pendingTrack != -1)
                    {
                        requestRingtonePermission(pendingType, pendingTrack);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the transport and mode controls by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play needs a bound service; otherwise the tap is silently ignored.
                if (audioService != null)
                {
                    // The service is given this playlist before the play intent, so the
                    // TRACK_INDEX extra refers to this list; the index is the playlist's current
                    // one, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                    // Player type 0 is the same value onStart passes when binding.
                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio77651");
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev)
            {
                // When the service already holds this playlist it moves the track itself;
                // otherwise only the local cursor moves and the list is redrawn so the highlighted
                // row follows, without starting playback.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        // playlistView is taken to be non-null here, as onCreate sets it
                        // unconditionally.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // The MANUAL reason is passed so the playlist can tell a user skip from an
                        // automatic advance.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                // If shuffle is currently on, turn it off. Otherwise, turn it on.
                String message;
                Playlist.ShuffleMode mode;
                // Only SEQUENTIAL turns shuffle on; any other mode turns it off, so the button
                // toggles between the two.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    message = getString(R.string.audio_shuffle_is_on);
                    mode = Playlist.ShuffleMode.SHUFFLE;
                }
                else
                {
                    message = getString(R.string.audio_shuffle_is_off);
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }

                setShuffleMode(mode, message);
            }

            else if (id == R.id.indicator_repeat)
            {
                // Cycle through off, one track and all tracks.
                String message;
                Playlist.RepeatMode mode;
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Each tap moves one step: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS back to OFF, each with its own toast; an unknown mode leaves
                // everything unchanged.
                switch (currentMode)
                {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        mode = Playlist.RepeatMode.OFF;
                        break;

                    default:
                        mode = null;
                        message = null;
                        break;
                }

                if (mode != null)
                {
                    setRepeatMode(mode, message);
                }
            }
        }
    }

    /**
     * The activity's playlist; onServiceConnected may swap in the service's matching instance so
     * both work on one object, and the playlist-manager broadcasts replace it after a load or an
     * expansion.
     */
    private Playlist playlist;

    /**
     * The adapter is created the first time, with this activity as context and as both listeners,
     * and later only gets the new playlist; the saved scroll position is then restored, and any
     * pending autoplay is handled once the service is bound.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio77651));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the player is stopped, or
                // paused on a different playlist; a player that is playing, or paused on this
                // list, is never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even if the player was busy, so it is tried at
                // most once.
                autoPlayTrack = -1;
            }
            else
            {
                if (!pendingAutoPlay)
                {
                    return;
                }

                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * True when the refresh menu item should be offered, which is the case for expandable
     * playlists; it is kept across recreation.
     */
    private boolean needsRefresh;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it, and
     * it is saved with the instance state.
     */
    boolean showingTrackInfo;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio77651_activity_title);

        // The controls are inflated into the stub; NO_ID as the inflated id leaves the inflated
        // root with the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other controls only need their click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton controlView;

        controlView = (ImageButton) findViewById(R.id.prev);
        if (controlView != null)
        {
            controlView.setOnClickListener(this);
        }

        controlView = (ImageButton) findViewById(R.id.next);
        if (controlView != null)
        {
            controlView.setOnClickListener(this);
        }

        controlView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (controlView != null)
        {
            controlView.setOnClickListener(this);
        }

        controlView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (controlView != null)
        {
            controlView.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean displayingTrackInfo;

        // Restores the pending permission request, the track-info dialog contents, the status text
        // and the refresh flags written by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            pendingTrack = savedInstanceState.getInt("PendingTrack", -1);
            pendingType = savedInstanceState.getInt("PendingType", -1);
            displayingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = displayingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch that was still in progress counts as showing track info, which makes
            // the playlist load below accept no saved age.
            if (pendingItem != null)
            {
                displayingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            displayingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Find out if we have a track to autoplay when the playlist is ready.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the playlist manager is idle the playlist is either loaded from its saved file, if
        // expandable, or built directly from the four resource arrays; when it is busy, its
        // broadcast will deliver the playlist later.
        if (!Audio77651_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio77651_track_types, R.array.Audio77651_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // Accept a saved playlist up to a day old unless track info is being shown.
                loadPlaylist(displayingTrackInfo || showingTrackInfo? 0L: DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = SOUND_LIST;
                builder = builder.fromResources(this,
                    R.array.Audio77651_track_files,
                    R.array.Audio77651_track_titles,
                    R.array.Audio77651_track_descriptions,
                    R.array.Audio77651_track_types);
                // The playlist takes the persisted shuffle and repeat modes and records this class
                // as its owner.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flag is still computed, so the refresh item is
            // offered; a running expansion shows its spinner straight away.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio77651_track_types, R.array.Audio77651_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio77651_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no accent is known yet, so the control colours come from the toolbar theme
        // until the swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Also stores the text in statusText, which is saved across recreation and compared against
     * the no-track placeholder elsewhere.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Builds the share text: the title with the non-empty album, artist and year in brackets, then
     * the uri for remote items. Example: title "Song", album "A", no artist, year "1999" gives
     * "Song (A, 1999)", followed by a space and the uri if remote. Untitled items use the uri
     * alone, and the result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", ";
                            title += artist;
                        }

                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                text = title;

                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears the field. It is enabled only
     * while the service holds this playlist; then it shows duration, position and times and
     * re-posts progressUpdater each second while playing. Otherwise it is disabled and the whole
     * control area is reset.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean enabled = false;

            if (audioService != null && isCurrentPlaylistPlaying())
            {
                enabled = true;
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown or the
                    // placeholder is; a title already set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText;
                    // The service reports -1 when the position is unknown, shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);

                    timeText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call; it seeks only for user drags, and only
                // when the service still holds this playlist, but the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Do nothing.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Do nothing.
                    }
                });

                boolean hasTrack = (audioService != null && audioService.isPlaying());
                updatePlayPauseButtons(hasTrack);
            }

            if (!enabled)
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                // Reset the progress status
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                hideBlink();

                // Update all of the views.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Zeroes only the progress and the current time; the duration and total-time label are left as
     * they were.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looked up lazily on first use and then reused.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Shows exactly one of the two buttons; pause appears only when playing and the service holds
     * this playlist. Example: another screen's playlist playing gives showPause false, so play is
     * shown here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped; the name covers only the first case.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean isPlaying = false;

        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist))
            {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

    private TextView titleView;
    private String statusText;

    /**
     * Receives the playback service's local broadcasts; every broadcast is ignored while the
     * service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
            {
                // This broadcast is intended for a different activity.
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws when the extra is missing or names no known state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new track's title and the pause button and zeroes the
                    // progress before any position arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        hideBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // The title is blanked when stopped, unless it is already the no-track
                    // placeholder, which is left in place.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        hideBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideBlink();
                        break;

                    // While paused, the blinker flashes the current-time label; hideBlink in the
                    // other states stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update all of the items in the playlist view.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action))
            {
                // Skipped when seekBar is null, which it is after onStop.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track placeholder; for a stopped service a real
                // title is blanked instead, unless the placeholder is already showing.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }

            else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.obvavik.shelat.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the track title.
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Stops the blinker and makes the time label visible again, as the blinker may have left it
     * invisible.
     */
    private void hideBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current-time label and flips blinkVisible, so the label
     * alternates.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * The keys written here are the ones onCreate reads back; the info dialog's scroll offset is
     * captured only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingTrack", pendingTrack);
        outState.putInt("PendingType", pendingType);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the player type, binds the playback and cache services once, registers the three local
     * receivers and refreshes the seek bar; onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Both guards stop a second bind while one is live or still pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent audioIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds both services, unregisters the
     * receivers, drops cached views and hides the refresh spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // If the playlist is expandable and we're not
        // currently saving or expanding, save it so
        // we don't expand it again if we don't have to.
        if (playlistExpandable && !Audio77651_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both services are unbound together because onStart binds them together under the same
        // guard.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these makes later calls look the views up again, and a null seekBar stops
        // position broadcasts and progressUpdater from touching it.
        titleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Share is pinned to the action bar when visible; refresh exists only for expandable
     * playlists, and refreshPending replays a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;

        if (itemId == R.id.share)
        {
            String text = "";

            // Example: the service has a remote track titled "X", giving the listening_to text for
            // "X" followed by a space and the track's uri; the placeholder title is not shared.
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem currentItem = playlist.getCurrentItem();
                text = describeItem(currentItem);
            }

            // Falls back to the app name when nothing else produced text.
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }

            Intent intent;

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(intent);
            handled = true;
        }

        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        else if (itemId == R.id.refresh)
        {
            // The scroll position is saved first so the list returns to the same row once the
            // expanded playlist arrives.
            saveScrollPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio77651");

            handled = true;
        }

        else if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // Hands the freshly loaded playlist to the player, keeping the player's current track if it is on the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Needs both the service and the new list; with either missing nothing is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.prepare();

                // When the service's list is not this activity's playlist, it must at least match
                // the new list, otherwise the service keeps its own playlist and this method
                // returns early.
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.matches(newPlaylist))
                    {
                        return;
                    }

                    // The current index is kept if the service's list still holds the playing item
                    // there; otherwise the item is looked up in the new list, first as an item and
                    // then by uri. Example: playing item at index 5 of the old list but at 3 in
                    // the new one gives 3.
                    int currentTrack = serviceList.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        // Find the item with the same URL in the new list.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(audioItem);

                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // A -1 or out-of-range result leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the player's state so rows show the right playing or
                // paused status.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's local broadcasts about loading, expanding, saving and
     * errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the playlist is replaced; a service with no playlist counts as
                // being on this one.
                boolean playerIsOnThisPlaylist = false;
                if (audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.matches(playlist))
                    {
                        playerIsOnThisPlaylist = true;
                    }
                }

                // The persisted modes are read before the swap and applied to the loaded list, so
                // the user's settings win over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio77651_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is handed back to the manager and saved again.
                    savePlaylist();

                    if (playerIsOnThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            else if ("com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }

            else if ("com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as a load, but without saving here, since the expand request
                // already asks the manager to save, and the refresh spinner is hidden at the end.
                boolean playerIsOnThisPlaylist = false;
                if (audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.matches(playlist))
                    {
                        playerIsOnThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio77651_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerIsOnThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }

            else if ("com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.obvavik.shelat.Audio77651.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String value = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    // Enum valueOf throws if the status name is unknown; only ERROR_EXPANDING has
                    // an effect, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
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

    private int displayRotation = -1;

    /**
     * Set when a spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;

    /**
     * The persisted preference comes first; the playlist, the service and SEQUENTIAL are fallbacks
     * that apply only when getPrefs gives null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF; valueOf throws if the stored name is not a known
     * mode.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL; valueOf throws if the stored name is not a
     * known mode.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Uses this activity's own preferences, not getPrefs; with nothing saved it scrolls to row 0.
     */
    private void restoreScrollPosition()
    {
        int listIndex;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's player state and current index; commit writes synchronously.
     */
    private void saveScrollPosition()
    {
        int listIndex;

        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file only if it is newer than maxAge; 0 is passed
     * when track info is being shown. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.obvavik.shelat.Audio77651.PlaylistManager.action.LOAD", null, this, Audio77651_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio77651_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the progress view on the refresh item, or remembers the request when the menu is not
     * built yet.
     */
    private void showRefreshAction()
    {
        MenuItem menuItem = refreshItem;
        if (menuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(menuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Clears the progress view, if any, and any remembered request.
     */
    private void hideRefreshAction()
    {
        MenuItem menuItem = refreshItem;
        if (menuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(menuItem, (View)null);
        }

        refreshPending = false;
    }

    /**
     * Seeds the manager with an empty playlist carrying the name, modes and owner, then asks it to
     * expand the four resource arrays into it and save the result; the spinner runs until
     * PLAYLIST_EXPANDED or an expand error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obvavik.shelat.Audio77651.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio77651_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = SOUND_LIST;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before the service starts so the expansion works on this shell.
        Audio77651_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77651_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77651_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio77651_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77651_track_types);

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio77651_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The current playlist is handed to the manager before the save request so that is what gets
     * written.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.obvavik.shelat.Audio77651.PlaylistManager.action.SAVE", null, this, Audio77651_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio77651_playlist.json");
        Audio77651_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved on every pause so a later refreshPlaylistView can restore the same row.
        saveScrollPosition();
        configRetained = false;
    }

    /**
     * Links the activity to the playback service and reconciles playlists once it is connected.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service instance is taken from the binder's reference and may be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty player takes this playlist without auto-resume, so nothing starts
                // playing by itself.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.matches(audioServicePlaylist))
                {
                    // Make sure the player and the activity are using the same object.
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter is pointed at the same shared object so rows reflect the
                    // player's changes.
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Take care of any track we wanted to auto-play.
                if (autoPlayTrack >= 0)
                {
                    // A requested track takes precedence over a plain autoplay of track 0, and
                    // both flags are cleared once used.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Notes that the instance is being retained across a configuration change, then defers to the
     * superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Text for the track-info dialog, filled by showTrackInfo, read by onPrepareDialog and carried
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched and the task doing it; the progress dialog's cancel handler
     * cancels the task.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Last live-stream URL whose status page was missing or unreadable, so isNewHtml skips
     * fetching it again; it is saved with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * May be called from fetch callbacks; it clears the pending fields at once, then on the main
     * thread closes the progress dialog, fills the dialog text and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Without stream info only the item title is shown and the statistics section
                    // stays empty.
                    if (info == null || info == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // Example: item "Station" playing "Tune" gives "Station", two line
                            // breaks, then "Tune".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                            trackInfoTitle = item.title;

                        // The statistics text reads online for any non-zero status, then current
                        // and unique listeners, peak, maximum and bitrate on separate lines.
                        trackInfoShoutcast =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year start empty; for non-stream items a later runnable
                    // fills them in.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the last one recorded as bad.
     */
    private boolean isNewHtml(final String url)
    {
        boolean isNew;
        if (url != null && !url.equals(lastBadHtml))
        {
            isNew = true;
        }
        else
            isNew = false;

        return isNew;
    }

    /**
     * The same listener serves both buttons, so it tells them apart by the which argument;
     * dismissing the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    View infoView;

    /**
     * Dialog 2 shows the saved track-info text, hiding the heading, rule and text of each empty
     * section; dialog 3 starts fetching the info for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) // Track info dialog
        {
            if (showingTrackInfo && infoView != null)
            {
                TextView textView;

                textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String titleString;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleString = trackInfoTitle;
                    }
                    else
                    {
                        titleString = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleString);
                }

                View headingView = infoView.findViewById(R.id.artist_heading);
                View lineView = infoView.findViewById(R.id.artist_line);
                textView = (TextView) infoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a posted runnable so it applies after
                        // the dialog has laid out.
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) // Track info progress dialog
        {
            // A local copy is kept because showTrackInfo and the error paths clear the field.
            final AudioItem localItem = pendingItem;
            if (localItem != null)
            {
                TrackInfoCallback listener;

                // Live streams fetch their status page unless the URL is already known to be bad,
                // in which case the empty info is shown at once.
                if (localItem.type.isLiveStream())
                {
                    if (isNewHtml(localItem.uri))
                    {
                        pendingItem = localItem;
                        Downloader.DownloadListener streamListener = new Downloader.DownloadListener()
                        {
                            @Override
                            public void onDownloaded(TrackInfo2 info)
                            {
                                showTrackInfo(localItem, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only missing or unreadable status pages are remembered; other
                                // errors leave the URL eligible for another try.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML)
                                {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(streamListener);
                        pendingTask = task;
                        task.execute(new String[]{localItem.uri});
                    }
                    else
                    {
                        showTrackInfo(localItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingItem = localItem;
                    // For files, the basic dialog is shown first and the tag data is added
                    // afterwards.
                    listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            showTrackInfo(localItem, TrackInfo2.empty());
                            if (info != null && handler != null)
                            {
                                // After showTrackInfo's runnable, which blanks these fields.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        // Removing and re-showing the dialog makes onPrepareDialog
                                        // run again with the new fields.
                                        removeDialog(2);
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (localItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try
                        {
                            // Asset paths are resolved relative to the playlist's folder when it
                            // has one. Example: folder "sounds" and uri "a.mp3" open
                            // "sounds/a.mp3".
                            String fileFilePath = localItem.uri;

                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                fileFilePath = folder + "/" + fileFilePath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileFilePath)});
                        }
                        catch (IOException e)
                        {
                            // A file that cannot be opened still gets the basic dialog, and the
                            // pending state is cleared.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(localItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{localItem.uri});
                    }
                }
            }
            else
            {
                // Nothing to fetch: the progress dialog is closed and a toast explains why.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio77651.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The menu item's id carries the playlist position and its group selects the action. Example:
     * group 2 with id 7 sets track 7 as the notification sound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        boolean handled;

        if (position != RecyclerView.NO_POSITION)
        {
            handled = true;

            int group = item.getGroupId();
            if (group == 6) // Track info
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            else if (group == 1) // Ringtone
            {
                if (ringtoneEnabled)
                {
                    // The write-settings grant is checked first; requestRingtonePermission then
                    // handles the storage permission.
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
            }
            else if (group == 2) // Notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
            }
            else if (group == 3) // Alarm sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
            }
            else if (group == 4) // Share
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String urlText = describeItem(audioItem);
                            if (urlText.length() == 0)
                            {
                                urlText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, urlText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
            else if (group == 11) // Download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent from replacing an earlier
                        // one for another track.
                        int requestCode = IdGenerator.next();

                        String itemTitle = audioItem.title;

                        Intent playbackIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                        playbackIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                        playbackIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playbackIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }
                        playbackIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio77651_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            playbackIntent.putExtra("com.obvavik.shelat.extra.TITLE", itemTitle);
                        }

                        // The wrapped load intent lets the playback service reload this playlist
                        // from its saved file.
                        Intent loadIntent = Audio77651_PlaylistManager.createLoadIntent(this, "Audio77651_playlist.json");
                        playbackIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playbackPendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                        if (playbackPendingIntent != null)
                        {
                            // With the cache service bound the download starts directly; otherwise
                            // an intent asks the service to download and then fire the playback
                            // intent.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, playbackPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playbackPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio77651");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if (group == 12) // Download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Without a bound cache service the download is requested by intent, with
                        // autoplay off.
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
            }
            else if (group == 13)
            {
                // Cancelling needs both a playlist and a bound cache service; otherwise nothing
                // happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            else if (group == 14 || group == 15) // Play
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio77651");
            }
            else if (group == 16) // Pause
            {
                // Pausing acts only when this row is the current track of the list the service is
                // playing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (group == 17) // Stop
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (group == 18) // Rewind
            {
                // On the playing track the player seeks to 0 and the stored progress is reset; on
                // any other track only the stored progress is reset, which needs a bound cache
                // service.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if (group == 19) // Delete
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Without a bound cache service the delete is requested by intent.
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
            }
            else
            {
                handled = super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Each entry uses the position as its item id and its action as its group, which
     * onContextItemSelected decodes; the info entry appears only for a real item, and the ringtone
     * entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row that no longer has a position, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio77651");
    }

    /**
     * The playlist's current index moves even when nothing can play; playback starts only if the
     * adapter has an item at that position and a service reference exists.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
            startService(intent);

            // The title view is looked up again on next use.
            titleView = null;

            // After a disconnect the service reference survives while serviceBound is false, so
            // the service is bound again with the same intent and the seek bar waits for the new
            // connection.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * Default control colours used until applyThemeColors runs.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * With no accent (-1) the active colour is the toolbar theme's primary text colour; the
     * inactive colour is always re-derived from the theme's secondary text colour. Playback
     * controls, title and times use the active colour; shuffle and repeat start inactive.
     */
    private void applyThemeColors(int accentColor)
    {
        int theme;

        if (accentColor == -1)
        {
            // Derive the control color from the toolbar theme.
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, the active colour keeps its previous value.
            if (theme != 0)
            {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = accentColor;
            }
        }
        else
        {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;

        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(activeColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's list, shuffling each when shuffle is
     * turned on; the service's list is not shuffled again when it already has the same order as
     * this playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        // The mode is persisted so getShuffleMode returns it on later calls and in new sessions.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shuffle keeps the current icon and only tints it active; the other modes reset the icon and
     * tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Only ONE_TRACK switches to the repeat-one icon; OFF and unknown modes are tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            switch (mode)
            {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, persists it under
     * "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio77651.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes, separate from the per-activity
     * file used for the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
    }

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    /**
     * Name given to every playlist built by this screen.
     */
    private static final String SOUND_LIST = "Audio77651/playlist_28";

    /**
     * Dialogs created once and then re-prepared on each show; removeDialog forces a rebuild.
     * Dialog 2 is the track info, whose OK and cancel both clear showingTrackInfo; dialog 3 is the
     * indeterminate progress shown while fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2: // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(infoView)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3: // Track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and drops the pending
                        // item, so a late result is not expected.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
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

    /**
     * Ticks the submenu entries that match the persisted shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    checkedId = R.id.shuffle_mode_off;
                }
                else
                {
                    checkedId = R.id.shuffle_mode_on;
                }

                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private MetadataTask trackInfoTask;

    /**
     * Once connected, the cache service is pointed at the shared cache file and given this
     * activity's own cache file name for merging.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio77651_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    /**
     * Stops the blinker and cancels any running info fetch before the activity goes away.
     */
    @Override
    public void onDestroy()
    {
        blinker.stop();
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * When returning to an expandable playlist, the manager's saved status decides the step:
     * EXPANDED expands again, SAVED reloads a list up to a day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio77651_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Updates position and time once a second and re-posts itself only while the service is
     * playing; a null seekBar or a missing service ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    String timeText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
