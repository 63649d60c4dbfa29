/*
 * Shows one playlist of audio tracks, controls playback through a bound AudioService, and keeps an
 * AudioCacheService bound for downloads and cache state. The playlist comes from one of two
 * sources. It is either built at once from resource arrays, or, when those arrays can be expanded,
 * loaded, expanded and saved by Audio99868_PlaylistManager. That manager takes a Playlist through
 * its static setCurrentPlaylist/getCurrentPlaylist pair and reports back with local broadcasts
 * that PlaylistManagerReceiver handles. onStart binds both services and registers three receivers,
 * and onStop undoes all of it; AudioServiceReceiver and the seek bar runnable keep the control bar
 * in step with the service while it plays this activity's playlist. Shuffle and repeat modes
 * persist in a named preferences file, and context menu actions can fetch track info into managed
 * dialogs or hand a track to SetRingtoneService after a write-settings and storage permission
 * chain.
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
 * Acts as its own click listener for the control bar buttons, and as the adapter's item-click and
 * context-menu listener, so all track list interaction comes back into this activity.
 */
public class Audio99868 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Id given to every Playlist built here, both in onCreate and in expandPlaylist, so playlists
     * built on either path carry the same id.
     */
    private static final String PLAYLIST_KEY = "Audio99868/playlist_68";
    /**
     * File name sent to the playlist manager in the LOAD, SAVE and EXPAND intents; it names the
     * saved copy of the expanded playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio99868_playlist.json";
    /**
     * 86400000 ms is 24 hours. It is sent as the MAX_AGE_MILLISECS extra when loading the saved
     * playlist, while onCreate sends 0 instead when a track info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Managed dialog ids passed to showDialog and removeDialog, and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * These three codes serve three roles at once: context menu group ids added in
     * onCreateItemContextMenu, runtime permission request codes, and the value kept in
     * pendingRequestCode. Each maps to one RingtoneManager type in saveWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound action.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    /**
     * The sound action and track waiting on a permission answer; -1 in either means nothing is
     * pending. Both are cleared on every cancel, denial or completion, and are saved and restored
     * across recreation.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker instance serves every instance of this activity for
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Background color applied to the control bar once the toolbar swatch is ready.
     */
    private int toolbarColor;

    /**
     * Taken from the binder in onServiceConnected; stays null until then and is set to null again
     * in onDestroy, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service reference and bound flag, set in cacheConnection and cleared when it
     * disconnects or in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask cacheLoader;

    /**
     * Track list and its layout manager; the manager's scroll position is saved in onPause and
     * restored whenever the list is refreshed.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Control bar views, looked up lazily by the setters below; onStop sets progressBar and
     * titleView to null so they are found again after the next start.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text put in the title view; saved in instance state and compared against the no_track
     * string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance,
     * after which both sides change the same object.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe an expandable playlist; then the playlist goes
     * through the playlist manager, is saved in onStop and rechecked in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshTrackList or onServiceConnected starts track 0 once and clears it;
     * onCreate sets it to false.
     */
    private boolean playFirstOnLoad;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later; saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action stays in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Refresh menu item whose action view is swapped for the progress layout; null when the item
     * was removed from the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * Resource id of the app name, resolved once in onCreate when still -1; used as the share text
     * fallback.
     */
    int appNameResId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tint colors for the control bar; primary marks active controls and secondary the inactive
     * shuffle and repeat indicators. applyThemeColors replaces both.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is true between onServiceConnected and onStop or disconnect. serviceBinding is
     * true from the bindService call until onStop. Together they keep onStart from binding again
     * while a bind is under way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches that decide which sound entries the context menu offers and whether a selected
     * sound entry acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * Track to start automatically, read from the launching intent only on a fresh create; -1
     * means none. Consumed once by refreshTrackList or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Derives primaryColor and secondaryColor and tints the control bar with them. Play, pause,
     * prev, next, the title and both time labels get the primary color, and the shuffle and repeat
     * indicators get the secondary color, matching their inactive state. Each view may be absent
     * from the layout, so each lookup is null-checked.
     */
    private void applyThemeColors(int parentColor) {
        // Set the colors in the built-in player controls
        if (parentColor == -1) {
            // With -1 the primary color comes from the toolbar theme's primary text color; when
            // the theme attribute resolves to 0, primaryColor keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                parentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = parentColor;
            }
        } else {
            primaryColor = parentColor;
        }
        // The secondary color starts equal to the primary color and is replaced only when a
        // toolbar theme exists to supply a secondary text color derived from it.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

    	TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to format string. Title, then
     * album, artist and year in parentheses, skipping empty parts. For example, title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)"; with album "A" and no artist it
     * gives "Song (A, 1999)". A null item gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, so a bare title stays as it is.
                if (showAlbum || showArtist || showYear) {
                    title += " (";
                    if (showAlbum) {
                        title += album;
                        // When an album is present, artist and year each follow with their own
                        // comma; without an album, the artist leads and a comma is added only if a
                        // year follows.
                        if (showArtist) {
                            title += ", " + artist;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (showArtist) {
                            title += artist;
                            if (showYear) {
                                title += ", ";
                            }
                        }
                        if (showYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                nowPlayingText = title;
                // Remote items also get their URI appended after a space, so the shared text
                // carries a playable address.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Without a title there is no metadata parenthesis; the URI alone becomes the
                // text, or it stays empty if the URI is empty too.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Returns whether this app may change system settings. Settings.System.canWrite exists only
     * from API 23, and below that the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(Audio99868.this);

        }
        return result;
    }

    /**
     * Second step of setting a track as a sound: checks WRITE_EXTERNAL_STORAGE. With the
     * permission, it calls setTrackAsSound at once and clears the pending pair. Without it, it
     * asks for it, directly or after a rationale dialog, and onRequestPermissionsResult completes
     * the action with the stored pendingTrackIndex.
     */
    private void saveWithPermission(int settingRequestCode, int trackIndex) {
        // Stored first so the dialog listeners and onRequestPermissionsResult, which run later,
        // know which action and track to finish.
        pendingRequestCode = settingRequestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user confirms first. OK requests the
            // permission, while cancel, back or any other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the field, which still holds settingRequestCode from the
                                // top of this method, so the result arrives under the same code.
                                ActivityCompat.requestPermissions(Audio99868.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }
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
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // The result comes back through onRequestPermissionsResult under the same request
                // code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, settingRequestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; an unknown code does nothing but
            // still clears the pending pair.
            switch (settingRequestCode) {
                case RINGTONE_REQUEST_CODE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_REQUEST_CODE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_REQUEST_CODE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, sending maxAgeMillis as
     * its MAX_AGE_MILLISECS extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the second of these triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.obvavik.shelat.Audio99868.PlaylistManager.action.LOAD", null, Audio99868.this, Audio99868_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows a confirm dialog whose OK and Cancel buttons share one click listener, which tells
     * them apart by button id. The cancel listener covers dismissal by back press or touching
     * outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Track row tap from the adapter: negative positions are ignored, otherwise the track plays
     * and a Play event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio99868");
    }

    /**
     * Builds the long-press menu for one track. Each entry's item id is the track position and its
     * group id is the action, which onContextItemSelected reads back. Nothing is added for an
     * invalid index. A null item still gets the sound and share entries under a generic header,
     * but no track info entry. The ringtone entry also needs a device with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_REQUEST_CODE, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * One Toast reused for every showToast call, so a new message replaces the text of the one on
     * screen instead of queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Ignores null or empty messages.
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
     * Makes position the playlist's current index and plays it through the service. The item comes
     * from the adapter, so nothing plays when the adapter is missing or returns no item, or when
     * the service is not yet connected. The service gets this playlist, start position 0 and
     * auto-resume off before the play intent carries the index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        } else {
            audioItem = null;
        }
        boolean playlistCanPlay = audioItem != null;

        if (playlistCanPlay && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, Audio99868.this, audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping titleView makes updateTrackUi treat the title as stale and write the new
            // now-playing text; setTitleText looks the view up again.
            titleView = null;

            // If not bound yet, the bind uses the play intent and updateTrackUi runs from
            // onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateTrackUi();
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the cache
     * service's path for that name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache service's per-track state with files on disk, the
     * network and the player. owner must be set before execute because every step reads it. It
     * returns a Boolean that is true when any state was changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio99868 owner;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean result = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Network state is read once per pass, so a change midway through the loop is seen
                // only on the next pass.
                boolean onWifi = NetworkState.isWifi();
                boolean onNetwork = NetworkState.isOnline();
                if (owner.audioService != null) {
                    boolean isCurrent = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, its current item is not consulted;
                    // each track is compared with AudioItem.empty() instead.
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem listItem = owner.playlist.getItem(i);
                        if (listItem != null) {
                            String itemUrl = listItem.uri;
                            boolean isCurrentItem = listItem.isSameTrack(currentItem);
                            if (owner.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUrl);
                                // A pinned item counts as downloaded only on Wi-Fi with its file
                                // present; otherwise it is marked not downloaded. For example, a
                                // pinned track whose file was deleted is marked not downloaded
                                // even on Wi-Fi.
                                if (cacheItem.pinned) {
                                    if (!(onWifi && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(itemUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        owner.cacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items start downloading only while online, and only when
                                // the track is downloadable and not a live stream.
                                if (onNetwork && itemState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        owner.cacheService.download(listItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                    owner.cacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current track in this playlist takes its state from
                            // the player: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and no change when stopped.
                            if (isCurrent && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setState(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(itemUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem listItem = owner.playlist.getItem(i);
                        if (listItem != null) {
                            String itemUrl = listItem.uri;
                            if (owner.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUrl);
                                if (cacheItem.pinned) {
                                    if (!(onWifi && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(itemUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        owner.cacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed as a Boolean; the redraw is skipped after cancellation or when
            // nothing changed.
            if (!isCancelled() && ((Boolean)result).booleanValue() && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Finishes a track info fetch and shows the info dialog. infoTask and pendingItem are cleared
     * first, so a later save or cancel no longer sees a fetch under way. The dialog work is posted
     * to handler, which was created with the activity, so it runs on that thread whichever thread
     * delivered the info.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                String shoutcastText;
                // Stream details are used only when info is non-null and is not the
                // TrackInfo2.empty() instance, a reference comparison.
                if (info != null && info != TrackInfo2.empty()) {
                    String newline = System.getProperty("line.separator");
                    // With a song title from the stream, the dialog title is the track title, a
                    // blank line, then the song title; otherwise just the track title.
                    trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + newline + newline + info.getSongTitle() : audioItem.title;
                    // Five lines of stream status: online or offline, current and unique
                    // listeners, peak listeners, max listeners, and bitrate.
                    shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcastText += newline;
                    shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    shoutcastText += newline;
                    shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners);
                    shoutcastText += newline;
                    shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners);
                    shoutcastText += newline;
                    shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);

                } else {
                    trackInfoTitle = audioItem.title;
                    shoutcastText = "";
                }
                trackInfoShoutcast = shoutcastText;
                // Artist, album and year are cleared so onPrepareDialog hides those rows for this
                // item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isDifferentHtml(audioItem.uri);
            }
        });
    }

    /**
     * Contents of the track info dialog. They are written before showDialog and read in
     * onPrepareDialog, and they are saved in instance state so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value restored in onCreate marks a fetch in
     * progress and makes the saved playlist load with max age 0.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose status page was missing or unparseable; isDifferentHtml
     * uses it to skip fetching that stream again. It is written from the download listener's
     * onError.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be shown; cleared by its OK button or cancel, saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Screen rotation read in onCreate; -1 when no display was available.
     */
    private int displayRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker whether a parent screen is reachable for this activity,
        // with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio99868_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Does not call super, so no superclass code runs on this hook.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen, then chooses the playlist path. The order is: broadcast manager, toolbar
     * title, control bar inflation, button listeners, track list, instance state restore,
     * auto-play index, then the playlist. After that come volume stream, ad, display rotation and
     * theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart and onStop to register and unregister the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio99868_activity_title);

        // The control bar is a ViewStub; setInflatedId(-1), View.NO_ID, leaves the inflated root
        // with the id from its own layout.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View inflatedPlayer = musicControls.inflate();
            if (inflatedPlayer == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields shared with updatePlayPauseVisibility; every control
        // button reports to onClick.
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
        ImageButton prevImage = (ImageButton)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setOnClickListener(this);
        }
        ImageButton nextImage = (ImageButton)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setOnClickListener(this);
        }
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setOnClickListener(this);
        }
        ImageButton repeatImage = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip some
        // layout passes.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Records whether a restored track info fetch was in progress; it affects the load age
        // below.
        boolean gettingTrackInfo = false;
        // Keys match onSaveInstanceState; the title text is put back at once, and the refresh
        // flags decide whether the menu shows the refresh item and spinner.
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
                setTitleText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(("NeedRefreshAction"));
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is honoured only on a fresh launch, so a rotation does not
            // restart a track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;
        // If the manager is not already expanding, an expandable playlist is loaded from its saved
        // file and a plain one is built at once from four resource arrays with the saved modes. If
        // it is expanding, the result will arrive by broadcast.
        if (!Audio99868_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio99868_track_types, R.array.Audio99868_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 instead of PLAYLIST_MAX_AGE when a track info dialog is showing or
                // being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = PLAYLIST_KEY;
                builder = builder.fromResources(this, R.array.Audio99868_track_files, R.array.Audio99868_track_titles, R.array.Audio99868_track_descriptions, R.array.Audio99868_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh create the expandable flag is computed again; on recreation the restored
            // values are kept. The spinner restarts if the manager is still loading or expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio99868_track_types, R.array.Audio99868_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio99868_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. For example, after a stream
     * fails with BAD_HTML its URI is stored, and asking for its info again gives false and the
     * dialog opens without a fetch.
     */
    private boolean isDifferentHtml(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs; any other id goes to the superclass. The info dialog's view
     * is kept in trackInfoView and filled in onPrepareDialog, and its OK button and cancel both
     * clear showingTrackInfo.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            // Indeterminate progress dialog shown while info loads.
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Brings the control bar in line with the service. When the service holds this playlist, the
     * seek bar is enabled with the track's duration as its maximum, times are shown, and progress
     * ticks every second while playing. Otherwise the bar is disabled, zeroed and titled no_track,
     * and the blink stops.
     */
    private void updateTrackUi() {
        // The seek bar is looked up on every call because onStop sets progressBar to null.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when the title view was dropped
                    // or the title is unset or no_track, so an error message already shown stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    String currentTime = "0:00";
                    int position = audioService.getPosition();
                    // A position or duration of -1 shows 0:00; for example, position 75000 shows
                    // the text TimeFormatter gives for 75 seconds.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);

                    // While playing, progressUpdater is scheduled to run 1000 ms later and keeps
                    // rescheduling itself while playback continues.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // User drags seek the service only while it still holds this playlist, but the
                // time label follows the drag either way; programmatic progress changes are
                // ignored.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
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
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when isPlaying is true and the service
     * holds this playlist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * True whenever the service's playlist matches this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the repeat icon in the primary color; the final tint after the
     * switch is the one that stays.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the secondary color, and SHUFFLE only changes the tint
     * to the primary color and keeps the current drawable.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it when turned on, then to the
     * service's playlist. It updates the icon and stores the mode name under PLAYLIST_MODE. commit
     * writes synchronously, so currentShuffleMode reads the new value at once. A toast shows only
     * when a message is passed, which the indicator button does and the menu does not.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Only shuffle the service's copy when it isn't the playlist shuffled above
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, updates the icon, and
     * stores the name under REPEAT_MODE; the toast rule matches setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tick body for the paused blink: each run flips the current time label between visible and
     * invisible. Paused states start it and resetTimeBlink stops it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private boolean timeBlinkOn = false;

    /**
     * Stops the blink and forces the time label visible so it is never left hidden mid-blink;
     * nothing happens before the label has been found.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity on the thread that builds it; showTrackInfo and onPrepareDialog
     * post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Seek bar tick: copies the service position to the bar and label, then reschedules itself
     * 1000 ms later only while the service is still playing, so the chain ends on pause or stop. A
     * -1 position is passed to the bar and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Also stores the text in statusText, which survives recreation and feeds the title checks in
     * updateTrackUi and the receivers.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The time views are looked up once and kept; onStop does not drop them.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a fresh expansion of the playlist from resources. An empty playlist carrying the id,
     * saved modes and owner class goes to the manager through its static setter before the EXPAND
     * intent is sent. The intent names the four resource arrays and asks for a save afterwards.
     * The spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.obvavik.shelat.Audio99868.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio99868_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio99868_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio99868_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio99868_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio99868_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio99868_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and restores the
     * saved scroll position. Then it runs any pending auto-play once the service is connected.
     * Without a service nothing starts here; onServiceConnected does it instead.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio99868));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            boolean playlistCanPlay;
            // The auto-play index is consumed whether or not the track started, so it fires at
            // most once.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !isSamePlaylist). Auto-play starts
                // while the service is stopped, or while it is paused on a different playlist.
                // For example, a service paused on this same playlist does not auto-play, so the
                // paused track is not replaced.
                playlistCanPlay = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
                if (playlistCanPlay) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (playFirstOnLoad) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                playlistCanPlay = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
                if (playlistCanPlay) {
                    playTrackAt(0);
                }
            } else {
                // Neither auto-play case applies, so playFirstOnLoad is left as it is.
                return;
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Saved preference first, then the playlist, then the service, then OFF. getSavedRepeatMode
     * supplies OFF as its default, so the later fallbacks are reached only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    /**
     * Same order as currentRepeatMode, with SEQUENTIAL as the stored default and final fallback.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    /**
     * Returns "audio_event", the lower-cased type followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(stringId);
    }

    /**
     * Share is allowed in the context menu and shown as an always-visible action in the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Inflates the options menu. Share becomes a toolbar action with its icon, or is removed. The
     * refresh item stays only when needRefreshAction is set, and a spinner requested before the
     * menu existed starts now. Clearing refreshMenuItem when the item is removed keeps the spinner
     * methods from touching a dead item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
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
     * Handles toolbar and overflow items; processed tells whether the superclass still needs to
     * see the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text comes from the service when it has a track, skipping the no_track
                // placeholder and appending a remote URI. Otherwise it comes from the playlist's
                // current item, and the app name is the last fallback.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    String title = AppUtils.getAppName(this, appNameResId);
                    nowPlayingText = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio99868");
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio99868.this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            }
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            // Shuffle items leave processed false, so the superclass still receives them after the
            // mode changes.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; a repeat mode with no matching case keeps the default repeat_mode_off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent, so the manager has it when the service handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shelat.Audio99868.PlaylistManager.action.SAVE", null, this, Audio99868_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio99868_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the position and state of the playlist the service is playing over to a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistBeingPlayed = audioService.getPlaylist();
            if (playlistBeingPlayed != null) {
                // When the service's playlist differs from the activity's and does not match the
                // new one, the method returns before touching the service.
                Playlist.prepare();
                // If the service's playlist equals the activity's current one, its position is
                // not copied; only the player state below is carried over.
                if (!playlistBeingPlayed.isEqualTo(playlist)) {
                    if (!playlistBeingPlayed.matches(newPlaylist)) {
                        return;
                    }
                    // If the service's index does not point at the item it is playing, the
                    // position is looked up in the new playlist by item and then by URI. For
                    // example, a track at index 3 of the old list found at index 5 of the new one
                    // makes 5 current.
                    int currentIndex = playlistBeingPlayed.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(playlistBeingPlayed.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentlyPlaying = audioService.getCurrentItem();
                        if (currentlyPlaying != null) {
                            currentIndex = newPlaylist.indexOf(currentlyPlaying);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentlyPlaying.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Player state is copied whenever the service has a playlist; the service then
                // takes the new playlist and restarts from position 0 for its next track.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Player connection. On connect it takes the service from the binder, refreshes the control
     * bar, and resumes the blink if paused on this playlist. It then settles which playlist object
     * both sides use, runs any pending auto-play, and redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateTrackUi();

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist; a matching one replaces the activity's
                // object, so later shuffle or index changes on either side are seen by both, and
                // the adapter is repointed.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // A pending auto-play index wins over playFirstOnLoad, and both are cleared once a
                // track is started.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrackAt(0);
                    playFirstOnLoad = false;
                }
            }

            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service switches to the shared cache file and is asked to merge
            // this activity's own cache file into it and delete that file.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio99868_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Control bar buttons. Play sends the playlist's current index, or 0 without a playlist. Prev
     * and next go to the service when it holds this playlist, and otherwise only move the
     * selection in the activity's playlist and redraw the list. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // The service is given this playlist before every play, so play always
                        // applies to the list shown here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        String action = audioService.getPlayAction();
                        Intent intent = new Intent(action, null, Audio99868.this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio99868");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio99868.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio99868.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isCurrentPlaylistPlaying()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio99868.this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio99868.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio99868.this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio99868.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                    if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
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
                    break;
                }
            }
        }
    }

    /**
     * Context menu group ids switched on in onContextItemSelected. They must stay distinct from
     * each other and from the three request codes that share the same switch.
     */
    final private static int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
    final private static int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    final private static int ACTION_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    final private static int ACTION_DOWNLOAD_GROUP_ID = 12;
    final private static int ACTION_CANCEL_DOWNLOAD_GROUP_ID = 13;
    final private static int ACTION_RESTART_GROUP_ID = 14;
    final private static int ACTION_PLAY_GROUP_ID = 15;
    final private static int ACTION_PAUSE_GROUP_ID = 16;
    final private static int ACTION_STOP_GROUP_ID = 17;
    final private static int ACTION_REWIND_GROUP_ID = 18;
    final private static int ACTION_DELETE_GROUP_ID = 19;

    /**
     * Runs the selected long-press action. The item id is the track position and the group id is
     * the action, and an id of -1 goes to the superclass. Every handled group returns true, even
     * when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        int position = item.getItemId();
        AudioItem audioItem;

        switch (position) {
            case -1: {
                return super.onContextItemSelected(item);
            }
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            case CONTEXT_MENU_TRACK_INFO_GROUP_ID: {
                // The info fetch is not started here; showDialog leads to onPrepareDialog, which
                // starts the task for pendingItem.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            // Restart and play both start the selected track from the service's start position of
            // 0.
            case ACTION_RESTART_GROUP_ID:
            case ACTION_PLAY_GROUP_ID: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio99868");
                break;
            }
            case ACTION_PAUSE_GROUP_ID: {
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    // Pause, stop and rewind act on the service only when it plays this activity's
                    // playlist and the position is its current track.
                    boolean playlistCanPlay = isSamePlaylist && playlist.isCurrentIndex(position);
                    if (playlistCanPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio99868.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case ACTION_STOP_GROUP_ID: {
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    boolean playlistCanPlay = isSamePlaylist && playlist.isCurrentIndex(position);
                    if (playlistCanPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio99868.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // On the service's current track, rewind seeks to 0 and clears the cached progress; on
            // any other track only the cached progress is cleared, and that needs the cache
            // service.
            case ACTION_REWIND_GROUP_ID: {
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    boolean playlistCanPlay = isSamePlaylist && playlist.isCurrentIndex(position);
                    if (playlistCanPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        processed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        processed = true;
                    }
                    if (processed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case ACTION_DELETE_GROUP_ID: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The bound cache service deletes directly; otherwise a DELETE intent
                        // starts the cache service to do it.
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            // Download and play builds a play intent carrying the index, playlist id, manager
            // action prefix, title, and a pending load intent so the service can reload this
            // playlist. It is wrapped in a PendingIntent fired once the download finishes.
            case ACTION_DOWNLOAD_AND_PLAY_GROUP_ID: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents distinct; the platform
                        // treats PendingIntents with equal intents and the same code as one, and
                        // extras do not count toward that equality.
                        int notificationId = IdGenerator.next();
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio99868_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio99868_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        int loadCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadCode, loadIntent, 0);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);

                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio99868");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case ACTION_DOWNLOAD_GROUP_ID: {
                // A plain download skips live streams and non-downloadable items, the same rule as
                // download and play.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case ACTION_CANCEL_DOWNLOAD_GROUP_ID: {
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Setting a sound is a two-step chain: first system write-settings access via
            // requestSettingsPermission and onActivityResult, then storage permission via
            // saveWithPermission.
            case RINGTONE_REQUEST_CODE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestSettingsPermission(RINGTONE_REQUEST_CODE, position);
                    }
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(NOTIFICATION_REQUEST_CODE, position);
                    } else {
                        requestSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                break;
            }
            case ALARM_REQUEST_CODE: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(ALARM_REQUEST_CODE, position);
                    } else {
                        requestSettingsPermission(ALARM_REQUEST_CODE, position);
                    }
                }
                break;
            }
            // Shares the selected track's text through the system chooser, or toasts when the
            // playlist or item is missing.
            case CONTEXT_MENU_SHARE_GROUP_ID: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                String title = AppUtils.getAppName(this, appNameResId);
                                nowPlayingText = getString(R.string.listening_to, title);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Saves everything onCreate restores. pendingItem is written only when non-null, so its
     * absence reads back as null. The info dialog's scroll offset is captured only while that
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Scrolls to the first position stored by saveListState, or to the top when none was stored;
     * getPreferences is private to this activity.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if(trackLayoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0 so restoreListScroll gets a
            // valid position.
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playlist's player state name and current index are stored alongside the
                    // scroll position.
                    if (playlist != null) {
                        String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services together, unregisters the three receivers, drops cached
     * views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean isSaving = Audio99868_PlaylistManager.isSavingOrExpanding(this);
            if (!isSaving) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are bound together in onStart, so both are unbound together here, even
        // if only a bind was under way.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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
        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * Reads the player type, binds the player with a START intent and the cache service when no
     * bind is active or under way, and registers the receivers for the service, ringtone and
     * playlist broadcasts. updateTrackUi then shows the idle state until onServiceConnected
     * refreshes it, unless audioService is still set from before.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerConnectionIntent = new Intent("com.obvavik.shelat.audio.action.START", null, Audio99868.this, AudioService.class);
            playerConnectionIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(playerConnectionIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(Audio99868.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio99868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio99868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio99868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio99868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio99868.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateTrackUi();
    }

    /**
     * False only when a telephony manager exists and reports PHONE_TYPE_NONE, as devices without a
     * phone radio do; a missing manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Setting a sound needs external storage in the MEDIA_MOUNTED state.
     */
    static private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Fills dialogs each time they are shown. The info dialog shows the title, or a placeholder,
     * and for artist, album, year, stream info and description it shows heading, divider and text
     * when the value is non-empty and hides all three otherwise. The fetch dialog starts the info
     * task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String s = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(s);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out,
                                // restoring the offset saved before recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams are fetched with StreamInfoTask2 unless their URI failed
                    // before, in which case the dialog opens with no stream details.
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            Downloader.DownloadListener infoListener = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(TrackInfo2 info) {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only a missing status page or unparseable HTML marks the URI
                                    // as bad, so other error codes allow a retry.
                                    if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(infoListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { audioItem.uri });
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        // For files and assets the callback ignores the TrackInfo it receives and
                        // shows the dialog with title and description only.
                        TrackInfoCallback infoListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(audioItem, TrackInfo2.empty());
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            infoTask = assetTask;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty, for example "music/a.mp3" for folder "music".
                                String filePath = folder != null && !"".equals(folder) ? (folder + "/" + fileName) : fileName;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // With no pending item, both dialogs are removed, posted so removal happens
                    // after this prepare call returns.
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    });

                }
                break;
            }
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When expandable, refreshes ads and acts on the manager's saved status: EXPANDED expands
     * again and SAVED reloads the saved file with the normal age limit; any other status does
     * nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio99868_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }


    /**
     * With the menu item present, its action view becomes the progress layout; otherwise the
     * request is remembered in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * A first grant result completes the pending sound action with pendingTrackIndex. Other codes
     * go to the superclass, and the pending pair is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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

    /**
     * Last step of setting a sound. It needs mounted external storage, a playlist, a valid index
     * with an item, a track that is not a live stream, and phone service for ringtones. Each
     * failure toasts its reason, naming the sound type where one applies. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        boolean externalMounted = isExternalStorageMounted();
        if (externalMounted) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean noPhone = false;
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            noPhone = true;
                        }
                        if (noPhone) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from the activity's
     * getPreferences file that holds scroll state.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * Same rule for ShuffleMode names stored under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    /**
     * Stores the pending pair, then asks the user to allow system settings changes. OK opens the
     * system write-settings screen for this package, and the answer comes back to onActivityResult
     * under SETTINGS_REQUEST_CODE. Cancel, back or any other button clears the pending pair.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                        break;
                    }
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
        showConfirmDialog(message, clickListener, cancelListener);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded playlists replace the activity's
     * playlist and keep the current modes. They are synced with the service, shown, and handed to
     * the service. NOT_LOADED falls back to expanding from resources, and errors stop the spinner
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio99868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when a service exists and
                // either has no playlist or its playlist matches the old one. For example, a
                // service playing another screen's playlist gives false and is left alone.
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap so the fresh playlist keeps the modes the user
                // chose rather than those stored with it.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist freshPlaylist = Audio99868_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // A loaded playlist is saved again and the control bar refreshed, with the
                    // blink resumed if paused on this playlist.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateTrackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.obvavik.shelat.Audio99868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio99868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist freshPlaylist = Audio99868_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops after every expansion result, even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.obvavik.shelat.Audio99868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shelat.Audio99868.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the control bar, and ignores all of them unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets progress and time, shows play, stops the blink, and blanks
                    // the title unless it already reads no_track.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateTrackUi();
                        updatePlayPauseVisibility(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing shows the pause button and the now-playing text before audio
                    // starts, with progress at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        resetTimeBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // Every state change redraws the list so row state indicators follow the player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped until updateTrackUi has found the seek bar.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped and the title shows something other than no_track becomes empty instead;
                // for example, a late title update after stop leaves the title blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);

            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }
}
