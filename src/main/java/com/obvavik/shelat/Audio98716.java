/*
 * Shows one fixed audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle
 * and repeat controls. Playback itself runs in a bound AudioService and downloads run in a bound
 * AudioCacheService. The list is either built at once from resource arrays or, when those arrays
 * are expandable, requested from the playlist manager service; its replies arrive as local
 * broadcasts in PlaylistManagerReceiver and are handed on through syncServicePlaylist and
 * refreshList. onStart binds both services and registers three receivers, and onStop saves the
 * list, unbinds and unregisters them. Row context menus put the action in the group id and the row
 * in the item id. A set-as-sound request moves through write-settings and storage permission steps
 * in pendingShowCode and pendingPermissionCode, and track info goes from a progress dialog through
 * a background task to a details dialog.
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
 * Acts as the click listener for the control buttons wired in onCreate, and as the row-click and
 * row-context-menu listener handed to PlaylistAdapter in refreshList, so all three kinds of
 * callback run on this one instance and share its fields.
 */
public class Audio98716 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * consults it with this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color for the controls bar; set only when onToolbarSwatchReady receives a color
     * other than -1, and otherwise left at its default.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved
     * across recreation, and updatePlayerViews and the service receiver compare it with the
     * no_track string to decide whether to overwrite the title or blank it.
     */
    private String statusText;

    // player service support
    private AudioService playbackService;
    /**
     * Null means not registered: onStart registers a new receiver only while this is null, and
     * onStop sets it back to null after unregistering, so each start and stop pair registers
     * exactly once.
     */
    private AudioServiceReceiver serviceReceiver;

    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Download and delete use it directly when it is set and
     * otherwise start AudioCacheService with an equivalent intent action, while cancel download
     * and the cache part of progress reset need it bound.
     */
    private AudioCacheService audioCacheService;

    /**
     * Both follow the same rule as serviceReceiver: null means not registered, and onStop resets
     * them to null after unregistering.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. onStart and onStop use it for every receiver registration, so it must
     * be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so no sync pass keeps running against a stopped activity.
     */
    private CacheSyncTask syncTask;

    /*
     *  Track info task support
     */
    private View trackInfoView;
    int trackInfoScrollY; // position to scroll to after removing and restoring the dialog
    /**
     * Text shown in the track info dialog. showTrackInfo and the TrackInfoCallback fill these
     * fields and onPrepareDialog reads them; all of them are saved and restored with the instance
     * state, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog. It is parcelled into the saved state, and when it is restored its presence
     * makes onCreate treat the track info as being restored.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it once the results are being shown.
     */
    TrackInfoTask infoTask;
    /**
     * Url whose stream status page came back missing or unparsable; isNewHtml compares against it
     * so that url is not fetched again. Volatile so a write from the download listener is visible
     * to later reads on any thread.
     */
    volatile String lastHtml;

    /**
     * True when the resource arrays hold expandable entries. In that case the list comes from the
     * playlist manager service, onStop saves it, onRestart reloads or re-expands it, and the
     * refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first service connection or list refresh that is able to play starts track 0
     * and clears the flag; autoPlayTrack takes priority over it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is swapped for a spinner. It is null before the menu
     * exists and when refresh was removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a spinner was asked for while refreshItem was still null, so
     * onCreateOptionsMenu can show it once the item exists; also saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh item in the options menu. It is set on the expandable path and restored
     * from saved state.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog (id 2) should be shown. onPrepareDialog fills nothing
     * without it, and the dialog's OK and cancel listeners clear it so it is not restored after
     * the user closed it.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen displays. It is replaced when the manager service reports a load or
     * expansion and, on connection, by the service's own instance when the two match.
     */
    private Playlist playlist;
    private MetadataTask metadataTask;

    /**
     * Views cached lazily through findViewById by their setters. onStop clears seekBar and
     * titleView, so both are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate resolves it once, and both share fallbacks use it to
     * name the app.
     */
    int appNameResId = -1;
    /**
     * A pending set-as-sound request. pendingShowCode is 1, 2 or 3 for ringtone, notification or
     * alarm and also serves as the permission request code, while pendingPermissionCode holds the
     * playlist position. -1 in either means no request; both are saved across recreation.
     */
    private int pendingShowCode = -1;
    private int pendingPermissionCode = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single reused toast, so a quick run of shuffle or repeat messages replaces the text of one
     * toast instead of queuing several.
     */
    private Toast toast = null;

    private int accentIconColor = 0xDFFFFFFF; // for playing item icons
    private int iconTint = 0xDFFFFFFF; // for control icons

    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gate the entries added to each row's context menu and the matching branches in
     * onContextItemSelected; all start true.
     */
    private boolean contextRingtone = true;
    private boolean contextNotification = true;
    private boolean contextAlarm = true;
    private boolean contextShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or removed
     * from the menu.
     */
    private boolean shareVisible = true;

    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created along with the activity, so runnables posted from task and download listeners run on
     * the main thread, where the dialogs and views are managed.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read in onCreate; stays -1 when no display is available.
     */
    private int displayRotation = -1; // so we can detect a change
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, -1 otherwise. The connection
     * callback or refreshList uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /*
     *  A ServiceConnection is used to bind and unbind from services so the
     *  activity can interact with them via the service they expose.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on connection. It caches the service, redraws the controls and blinks the time if
        // this list is paused, then reconciles lists: a non-empty service list that matches ours
        // replaces our instance, and an empty or missing one is replaced by ours. Pending
        // auto-play runs last, so it plays against the reconciled list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // This code executes when our activity binds to the service.
            playbackService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerViews(); // must be after serviceBound has been set to true

            if (playbackService != null && isPlayingThisPlaylist() && playbackService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // Reconciling needs both sides. Without our list nothing is handed over, and pending
            // auto-play waits for refreshList.
            if (playlist != null && playbackService != null)
            {
                // we showed the list before we could connect to the service
                // so we may have a different list loaded in the service
                Playlist serviceList = playbackService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0)
                {
                    // Taking the service's instance means index and state changes the service
                    // makes to that object are seen by our adapter without any copying.
                    if (playlist.matches(serviceList))
                    {
                        // we need to sync with the playback service
                        playlist = serviceList;
                        // As in playTrack, handing over resets startPosition to 0 and turns
                        // auto-resume off.
                        playbackService.startPosition = 0;
                        playbackService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // The service has no list or an empty one, so ours becomes its list.
                    playbackService.setPlaylist(playlist);
                    playbackService.startPosition = 0;
                    playbackService.setAutoResume(false);
                }

                // An explicit track from the launch intent wins over autoPlayPending, and both are
                // cleared, so playback starts at most once per launch. Example: AutoPlayTrack 3
                // plays index 3 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the saved modes first, so they stay correct even when the service's
            // list carried different ones.
            updateModeIcons();
        }

        // Clearing serviceBound makes the next playTrack bind again instead of updating views.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // This code executes when the service disconnects. It can
            // happen either when there is a crash, or when Android has killed
            // the service for some reason (like when the system is low on memory).
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Caches the cache service, then selects the shared cache file and passes the per-player
        // file name to requestMergeAndDelete, in that order.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // switch to cache dedicated to this player
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio98716_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // metadataTask is dropped along with the connection.
            cacheBound = false;
            metadataTask = null;
        }
    };

    /*
     *  Blinker support
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Each tick flips the current-time label between visible and invisible. resetBlink stops
        // the blinker and forces the label visible, so it is never left hidden after a stop.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time label once per second. Each run reads the service position and
     * reposts itself with a one-second delay only while the service is still playing, so it stops
     * on its own after pause or stop; updatePlayerViews starts it again.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public final void run()
        {
            if (playbackService != null)
            {
                // make sure we're visible
                if (seekBar != null)
                {
                    // update position
                    int position = playbackService.getPosition();

                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // if we are still playing after updating, set up next update
                    if (playbackService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /*
     *  method to automatically generate appropriate string describing the playing item
     */
    private String describeItem(AudioItem item)
    {
        // Builds the share text. It takes the title, then album, year and artist inside
        // parentheses, comma-separated and in that order, skipping empty ones, then the uri when
        // hasUrl is true. Example: title Song, album Op. 9, empty year and artist Trio give Song
        // (Op. 9, Trio), which the listening_to string then wraps.
        String title = "";

        if (item != null)
        {
            final String track_title = item.title;

            if (track_title != null && track_title.length() > 0)
            {
                final String track_composer = item.album;
                final String track_performer = item.year;
                final String track_orchestra = item.artist;

                final boolean hasComposer = track_composer != null && track_composer.length() > 0;
                final boolean hasPerformer = track_performer != null && track_performer.length() > 0;
                final boolean hasOrchestra = track_orchestra != null && track_orchestra.length() > 0;

                boolean has_one_item = hasComposer || hasPerformer || hasOrchestra;

                title = track_title;

                if (has_one_item)
                {
                    title += " (";

                    if (hasComposer)
                    {
                        title += track_composer;

                        if (hasPerformer)
                        {
                            title += ", " + track_performer;
                        }

                        if (hasOrchestra)
                        {
                            title += ", " + track_orchestra;
                        }
                    }
                    else if (hasPerformer)
                    {
                        title += track_performer;

                        if (hasOrchestra)
                        {
                            title += ", " + track_orchestra;
                        }
                    }
                    else
                    {
                        if (hasOrchestra)
                        {
                            title += track_orchestra;
                        }
                    }

                    title += ")";
                }

                if (item.hasUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else
            {
                // With no title the uri alone names the item; a null or empty uri leaves the text
                // empty before formatting.
                if (item.uri != null && item.uri.length() > 0)
                {
                    title = item.uri;
                }
            }
        }

        // This runs for every input, a null item included, so the result always carries the
        // listening_to wording around whatever was built.
        title = getString(R.string.listening_to, title);

        return title;
    }

    private void checkPermissionAndSet(final int showCode, final int permissionCode)
    {
        // Stored first so the request survives the rationale dialog, the system permission prompt
        // and any recreation in between. The show code is also the request code, so
        // onRequestPermissionsResult can map the answer back to a sound type.
        pendingShowCode = showCode;
        pendingPermissionCode = permissionCode;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, a confirm dialog explains first. OK requests
            // the permission with pendingShowCode, while Cancel, back or an outside tap drop the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio98716.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingShowCode);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingShowCode = -1;
                                pendingPermissionCode = -1;
                            }
                            break;

                            default:
                            {
                                pendingShowCode = -1;
                                pendingPermissionCode = -1;
                            }
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingShowCode = -1;
                        pendingPermissionCode = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No rationale needed, so the system is asked directly and
                // onRequestPermissionsResult finishes the job.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        showCode);
            }
        }
        else
        {
            // The permission is already held, so the sound is set at once. Codes map 1 to
            // ringtone, 2 to notification and 3 to alarm; for example checkPermissionAndSet(2, 5)
            // sets playlist item 5 as the notification sound. Any other code does nothing.
            switch (showCode)
            {
                case 1:
                {
                    setAsSound(permissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2:
                {
                    setAsSound(permissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3:
                {
                    setAsSound(permissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;

                default:
                    break;
            }

            // Cleared so a later permission result or activity result can't repeat this request.
            pendingShowCode = -1;
            pendingPermissionCode = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // intent to load playlist
        Intent loadIntent = new Intent("com.obvavik.shelat.Audio98716.PlaylistManager.action.LOAD",
                null, this, Audio98716_PlaylistManager.class);
        // Asks the playlist manager service to load the saved JSON file; callers pass a one-day
        // limit or 0. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
        // makes the receiver expand the list from resources instead.
        loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98716_playlist.json");
        loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Cleared before posting, so saved state no longer records a fetch in progress once
        // results exist.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // The dialog work is posted to the main-thread handler because this is reached from
            // task and download listeners.
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // The progress dialog (id 3) is removed before the details dialog (id
                            // 2) is shown.
                            removeDialog(3);

                            // set track title, etc.
                            if (info == null || info == TrackInfo2.empty())
                            {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            else
                            {
                                // use shoutcast info
                                final String lineSeparator = System.getProperty("line.separator");

                                // With a song title, the dialog title becomes the item title, a
                                // blank line and then the song; for item Station and song Tune it
                                // reads Station, an empty line, Tune. Without one, only the item
                                // title is used.
                                trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                                // The status lines come from the stream info, one per line: online
                                // when status is nonzero, otherwise offline, then current and
                                // unique listeners, peak, maximum and bitrate.
                                trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                            }

                            // Blanked here. For non-live items the TrackInfoCallback posts a
                            // second runnable after this one, which fills these fields and
                            // rebuilds the dialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";

                            // set description
                            trackInfoDescription = item.description;

                            // set the current scroll position
                            trackInfoScrollY = 0;

                            // Must be true before showDialog(2), because onPrepareDialog leaves
                            // the view unfilled otherwise.
                            showingTrackInfo = true;
                            showDialog(2);

                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // Shuffle on keeps the current drawable and uses the accent color. Sequential and any
        // other mode reset the plain shuffle drawable and use the secondary tint.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Our list takes the mode first and is shuffled when shuffle is being turned on.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle(); // shuffle playlist if not already done
            }
        }

        Playlist service_list = null;

        if (playbackService != null)
        {
            service_list = playbackService.getPlaylist(); // get the service list if there is one
        }

        // The service's list gets the same mode. When shuffle is turned on, that list is
        // reshuffled only if it doesn't already have our list's order, or if we have no list;
        // otherwise it keeps its order.
        if (service_list != null)
        {
            service_list.shuffleMode = mode; // update their shuffle mode too

            if (mode == Playlist.ShuffleMode.SHUFFLE) // if on...
            {
                if (playlist != null)
                {
                    if (!service_list.hasSameOrder(playlist)) // and our list is different...
                    {
                        service_list.shuffle(); // shuffle their playlist if not already done
                    }
                }
                else
                {
                    service_list.shuffle(); // setting to SHUFFLE...shuffle their playlist
                }
            }
        }

        updateShuffleIcon(mode);

        // save mode as default
        SharedPreferences prefs = getPrefs();

        // Saved by enum name under PLAYLIST_MODE in the shared prefs file. getSavedShuffleMode
        // reads it back with valueOf, which throws on a name the enum no longer has.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        // Options-menu callers pass null and get no toast; the on-screen button passes a message.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // OFF shows the plain drawable in the secondary tint. ONE_TRACK shows the repeat-one
        // drawable and ALL_TRACKS the plain one, both in the accent color.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service gets the mode first, then our list. Icon, prefs (key REPEAT_MODE) and toast
        // follow, as in setShuffleMode.
        if (playbackService != null)
        {
            playbackService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // save mode as default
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
     * Both buttons share one click listener, so callers switch on the button constant. Back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service is playing
     * this playlist. Example: if the service is playing a list that doesn't match ours, play stays
     * visible here even though audio is running.
     */
    private void updatePlayPauseVisibility(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // False when the cache service isn't bound or the name is null or empty; otherwise it
        // checks that the cache service's path for the name exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // true when the url differs from the last one whose info was fetched
    private boolean isNewHtml(String url)
    {
        // A null url counts as not new, so no fetch is tried. When nothing has been remembered
        // yet, any non-null url is new.
        return url != null && !url.equals(lastHtml);
    }

    private void requestWriteSettingsAndSet(final int showCode, final int permissionCode)
    {
        // Kept so onActivityResult can resume the same request after the user comes back from
        // system settings.
        pendingShowCode = showCode;
        pendingPermissionCode = permissionCode;

        final DialogInterface.OnClickListener configListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingShowCode = -1;
                        pendingPermissionCode = -1;
                    }
                    break;

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // OK opens the system screen for this package's write-settings access with
                        // request code 50, which onActivityResult recognises.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this URI must match the app's own package, or the
                        // settings screen opens for a different app.
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    default:
                    {
                        pendingShowCode = -1;
                        pendingPermissionCode = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingShowCode = -1;
                pendingPermissionCode = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), configListener, cancelListener);
    }

    // bring the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newList)
    {
        // Nothing happens without a service or a new list. When the service already has a list,
        // its current track is carried into newList before newList replaces it; when it has none,
        // newList is handed over directly.
        if (playbackService != null && newList != null)
        {
            Playlist serviceList = playbackService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.prepare();

                // Only a service list that differs from our current one is inspected further. If
                // it is equal, newList is handed over without copying an index.
                if (!serviceList.isEqualTo(playlist))
                {
                    // The service is playing a list that doesn't match the new one, so it is left
                    // alone and newList is not handed over.
                    if (!serviceList.matches(newList))
                    {
                        return;
                    }

                    // Finds the service's track. Its list index is used as is if it still points
                    // at the current item; otherwise the current item is looked up in newList,
                    // first as an item and then by uri. Example: service index 4 on the current
                    // item sets newList to 4, and an item moved to 6 is found at 6.
                    int serviceTrack = serviceList.getCurrentIndex();

                    if (serviceTrack == -1 || !AudioItem.areSame(serviceList.getItem(serviceTrack), playbackService.getCurrentItem()))
                    {
                        AudioItem currentItem = playbackService.getCurrentItem();

                        if (currentItem != null)
                        {
                            serviceTrack = newList.indexOf(currentItem);

                            if (serviceTrack == -1)
                            {
                                // match by path
                                serviceTrack = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            serviceTrack = -1;
                        }
                    }

                    // An invalid result, -1 included, leaves newList's current index untouched.
                    if (newList.isValidIndex(serviceTrack))
                    {
                        newList.setCurrentIndex(serviceTrack);
                    }
                }

                // newList takes over the service's playback state.
                newList.playerState = playbackService.getState();
            }

            // startPosition is reset to 0 on every hand-over here.
            playbackService.setPlaylist(newList);
            playbackService.startPosition = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with empty text and then reused; each call replaces its text and shows
            // it again. Null or empty messages are ignored.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int accentColor)
    {
        // -1 means no swatch color, so the accent comes from the toolbar theme's primary text
        // color. If the theme attribute is missing, the accent keeps its current value.
        if (accentColor == -1)
        {
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbar_theme != 0)
            {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
                accentIconColor = accentColor;
            }
        }
        else
        {
            accentIconColor = accentColor;
        }

        // get theme colors for playlist icons and text
        iconTint = accentIconColor;
        // The secondary tint comes from the toolbar theme, falling back to the accent. It is used
        // for the inactive shuffle and repeat indicators.
        int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0)
        {
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme), accentIconColor);
        }

        // apply theme colors to player controls
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        // Play, pause, title, elapsed time, previous, next and total time take the accent. Shuffle
        // and repeat take the secondary tint until updateModeIcons recolors the active modes.
        if (playIcon != null)
        {
            playIcon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(accentIconColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(accentIconColor);
        }

        // apply theme colors to playlist controls
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView durationView = (TextView) findViewById(R.id.time_total);
        if (durationView != null)
        {
            durationView.setTextColor(accentIconColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the
     * position is valid, that the item is not a live stream and, for ringtones, that the device
     * has telephony. Each failure shows a long toast and returns. On success SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int soundType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;

                // An out-of-range position leaves item null and falls through to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // can't process streams
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need telephony; notification and alarm sounds go ahead on
                    // devices without it.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                // can't get currently selected item
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // can't get current playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // can't use external storage for save
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up once and caches it; with no such view this does nothing.
     * setCurrentTimeText and setTitleText follow the same pattern.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves our list to index. If the adapter has an item there and the service is known, it hands
     * the list to the service and starts its play action with the index. If the service isn't
     * bound yet, it binds with the same intent and returns, and the connection callback redraws
     * the views.
     */
    private void playTrack(int index)
    {
        // update the current position
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // recyclerView must already exist here; onCreate sets it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackInfo = adapter != null ? adapter.getItem(index) : null;

        if (trackInfo != null && playbackService != null)
        {
            playbackService.setPlaylist(playlist);
            playbackService.startPosition = 0;
            playbackService.setAutoResume(false);

            Intent intent = new Intent(playbackService.getPlayAction(), null,
                    this, playbackService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlayerViews overwrite the title with the
            // service's now-playing text.
            titleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            // update the control panel
            updatePlayerViews();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Alarm is tested first, and any type other
     * than the three throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int messageID;

        if (soundType != RingtoneManager.TYPE_ALARM)
        {
            switch (soundType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    messageID = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    messageID = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }
        else
        {
            messageID = R.string.alarm_sound;
        }

        return getString(messageID);
    }

    private void setTitleText(String title)
    {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons see the latest title.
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
     * Re-expands the playlist from the resource arrays. A template playlist with the same id as
     * onCreate's built list, the current modes and this class as owner is stored as the manager's
     * last playlist. Then the EXPAND request carries the array ids, the file to save to and the
     * save flag.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.obvavik.shelat.Audio98716.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio98716_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio98716/playlist_64";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayerShuffleMode();
        builder.repeatMode = getPlayerRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio98716_PlaylistManager.setLastPlaylist(builder.build());

        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio98716_track_files);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio98716_track_titles);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio98716_track_descriptions);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio98716_track_types);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98716_playlist.json");
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner is hidden again by PLAYLIST_EXPANDED, or by an ERROR_EXPANDING status, in
        // PlaylistManagerReceiver.
        startService(expandIntent);

        // expecting one or the other (PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED)
        showRefreshAction();
    }

    /**
     * Puts playlist into the list view, restores the saved scroll position, then runs any pending
     * auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as click, item-click and
            // context-menu listener; later calls only swap in the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio98716));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && playbackService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean listsSame = playlist.matches(playbackService.getPlaylist());

                // Plays only if the service is stopped, or paused on a different list, since &&
                // binds tighter than ||. Example: paused on this same list keeps the paused track
                // instead of restarting it.
                if (playbackService.isStopped() || playbackService.isPaused() && !listsSame)
                {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when nothing was played, so a later refresh doesn't start the
                // track.
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing is pending, so return without touching autoPlayPending.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean listsSame = playlist.matches(playbackService.getPlaylist());

                if (playbackService.isStopped() || playbackService.isPaused() && !listsSame)
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A prefs file shared by name that holds the shuffle and repeat modes. The scroll position
        // goes to getPreferences instead, which is private to this activity class.
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getPlayerRepeatMode()
    {
        // A saved mode wins. Because getSavedRepeatMode supplies a default string, the fallbacks
        // below are reached only if getPrefs returns null. getPlayerShuffleMode works the same
        // way.
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (playbackService != null)
            {
                mode = playbackService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getPlayerShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (playbackService != null)
            {
                mode = playbackService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();

        // Defaults to OFF when nothing was saved; valueOf throws if the stored name isn't a
        // RepeatMode.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();

        // Defaults to SEQUENTIAL when nothing was saved; valueOf throws if the stored name isn't a
        // ShuffleMode.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreScrollPosition()
    {
        // if the user saved it, restore the previous list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // Defaults to the top of the list when no position was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row; NO_POSITION, as when nothing is laid out, is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            // save the current list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // Also records the list's player state and current index under their own
                        // keys in the same file.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar()
    {
        // Looks the seek bar up if needed, then zeroes it and the elapsed label.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist()
    {
        // The gate for all service-driven view updates: true only with a service, a list, and a
        // service list that matches ours.
        return playbackService != null && playlist != null && playlist.matches(playbackService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime write-settings grant, so this is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony; only a phone type of NONE, as on a
        // Wi-Fi-only tablet, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction()
    {
        // With the menu item present the spinner shows now; otherwise progressRunning asks
        // onCreateOptionsMenu to show it once the menu exists.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressRunning = false;
        }
        else
        {
            progressRunning = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            // Removing the action view restores the normal refresh icon. progressRunning is
            // cleared either way, so a later menu rebuild shows no spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressRunning = false;
    }

    /**
     * Redraws the player controls from the service. When the service plays this list it sets up
     * the seek bar, duration, title, elapsed and total time and the play or pause button.
     * Otherwise it shows a disabled, zeroed bar, 0:00 labels and the no_track title, and redraws
     * the rows.
     */
    private void updatePlayerViews()
    {
        // Always looked up again rather than taken from the cache, since onStop clears the cached
        // one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (playbackService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (playbackService.hasTrack())
                {
                    // set current track's duration
                    seekBar.setMax(playbackService.getDuration());

                    // set current track's title
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        // The title is replaced only when the view was reset, nothing was recorded
                        // yet, or it still shows no_track, so a live title delivered by broadcast
                        // isn't overwritten.
                        setTitleText(playbackService.getNowPlayingText());
                    }

                    // set tracker at current progress
                    int currentPosition = playbackService.getPosition();
                    String position;

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        position = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }

                    setCurrentTimeText(position);

                    int totalDuration = playbackService.getDuration();
                    setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

                    // restart ticker if track is still playing
                    if (playbackService.isPlaying())
                    {
                        // Starts the per-second ticker, which stops itself once playback stops.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Reinstalled on each call. Only user drags seek, and only on this playlist; the
                // elapsed label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                            {
                                if (fromUser && playbackService != null)
                                {
                                    if (isPlayingThisPlaylist())
                                    {
                                        playbackService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar)
                            {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar)
                            {
                            }
                        }
                );

                updatePlayPauseVisibility(playbackService.isPlaying());
                return;
            }

            // The service is missing or playing another list, so the idle state is shown.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseVisibility(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTitleText(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylistFile()
    {
        // intent to save playlist
        Intent saveIntent = new Intent("com.obvavik.shelat.Audio98716.PlaylistManager.action.SAVE", null, this, Audio98716_PlaylistManager.class);
        // The list itself is handed over through the static setLastPlaylist before the SAVE
        // request starts; the receiver doesn't act on the PLAYLIST_SAVED reply.
        saveIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98716_playlist.json");
        Audio98716_PlaylistManager.setLastPlaylist(playlist);

        startService(saveIntent);
    }

    private void updateModeIcons()
    {
        // Both icons follow the saved modes first, then the list's, then the service's.
        updateShuffleIcon(getPlayerShuffleMode());
        updateRepeatIcon(getPlayerRepeatMode());
    }

    private void resetBlink()
    {
        // Stops only when the time view exists, then forces it visible, so a stop in the middle of
        // a blink doesn't leave it hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative positions are ignored.
        if (index < 0)
        {
            return;
        }

        // After starting playback, an analytics Play event is logged for this player.
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio98716");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // Each entry's group id names the action and its item id is the row position, which
        // onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // A null item gets the generic header and no info entry.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem trackInfo = playlist.getItem(position);

            if (trackInfo != null)
            {
                contextMenu.setHeaderTitle(trackInfo.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // not available on devices without telephony
            if (contextRingtone && hasTelephony())
            {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (contextNotification)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (contextAlarm)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShare)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio98716_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the write-settings screen opened by requestWriteSettingsAndSet. If access is now
        // granted and a request is pending, the storage-permission step continues it; otherwise
        // the request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingShowCode != -1 && pendingPermissionCode != -1)
                {
                    checkPermissionAndSet(pendingShowCode, pendingPermissionCode);
                }
            }
            else
            {
                pendingShowCode = -1;
                pendingPermissionCode = -1;
            }
        }

        // Every result, 50 included, still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            // Play, pause and stop go through the connected service; without a connection these
            // buttons do nothing.
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (playbackService != null)
                    {
                        // Our list is handed to the service first, so play starts this screen's
                        // list at its current index, or at 0 without a list.
                        playbackService.setPlaylist(playlist);
                        playbackService.startPosition = 0;

                        final Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
                        intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio98716");
                    }
                }
                break;

                case R.id.pause:
                {
                    if (playbackService != null)
                    {
                        Intent intent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.stop:
                {
                    if (playbackService != null)
                    {
                        Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.prev:
                {
                    // While the service plays this list, the service moves and plays. Otherwise
                    // only our list's cursor moves and the rows are redrawn, so the highlighted
                    // track changes without starting playback. Next works the same way.
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(playbackService.getPrevAction(), null, this, playbackService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        // not playing
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;

                case R.id.next:
                {
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(playbackService.getNextAction(), null, this, playbackService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        // not playing
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;

                case R.id.indicator_shuffle:
                {
                    // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
                    Playlist.ShuffleMode mode = getPlayerShuffleMode();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case R.id.indicator_repeat:
                {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
                    Playlist.RepeatMode mode = getPlayerRepeatMode();

                    switch (mode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        }
                        break;

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        }
                        break;

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        }
                        break;

                        default:
                            break;
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position and the group id the action, as set when the menu was
        // built. -1 and unknown groups go to the base class, and handled groups return true.
        int id = item.getItemId();

        if (id != -1)
        {
            int groupID = item.getGroupId();

            switch (groupID)
            {
                // track info
                case 6:
                {
                    // Shows the progress dialog; onPrepareDialog for id 3 then starts the fetch
                    // for pendingItem.
                    if (playlist != null)
                    {
                        AudioItem track_info = playlist.getItem(id);

                        if (track_info != null)
                        {
                            pendingItem = track_info;
                            showDialog(3);
                        }
                    }
                }
                break;

                // ringtone
                case 1:
                {
                    if (contextRingtone)
                    {
                        // Each sound type first needs write-settings access, then storage
                        // permission, then setAsSound. requestWriteSettingsAndSet and
                        // checkPermissionAndSet chain through onActivityResult and
                        // onRequestPermissionsResult with the same code and position.
                        if (canWriteSettings())
                        {
                            checkPermissionAndSet(1, id);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(1, id);
                        }
                    }
                }
                break;

                // notification sound
                case 2:
                {
                    if (contextNotification)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSet(2, id);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(2, id);
                        }
                    }
                }
                break;

                // alarm sound
                case 3:
                {
                    if (contextAlarm)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSet(3, id);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(3, id);
                        }
                    }
                }
                break;

                // share
                case 4:
                {
                    if (contextShare)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(id);

                            if (shareItem != null)
                            {
                                // The share text comes from describeItem; an empty result falls
                                // back to the listening_to string with the app name.
                                String msg = describeItem(shareItem);
                                if (msg.length() == 0)
                                {
                                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                // download and play
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem track_info = playlist.getItem(id);

                        // Only downloadable, non-live items are fetched.
                        if (track_info != null && track_info.isDownloadable() && !track_info.type.isLiveStream())
                        {
                            // start download and play immediately afterwards
                            final int requestCode = IdGenerator.next();
                            final String trackToPlay = track_info.title;

                            // The play request fired after the download: track index, player type
                            // 0, the playlist id and manager prefix, the title when there is one,
                            // and a PendingIntent that reloads the saved playlist file.
                            Intent trackAction = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                            trackAction.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", id);
                            trackAction.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                            {
                                trackAction.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                            }

                            trackAction.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio98716_PlaylistManager.getPrefix());

                            if (trackToPlay != null && !trackToPlay.isEmpty())
                            {
                                trackAction.putExtra("com.obvavik.shelat.extra.TITLE", trackToPlay);
                            }

                            final Intent loadAction = Audio98716_PlaylistManager.createLoadIntent(this, "Audio98716_playlist.json");
                            trackAction.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadAction, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, trackAction, 0);

                            if (autoPlayIntent != null)
                            {
                                // A bound cache service takes the download directly. Otherwise
                                // AudioCacheService is started with DOWNLOAD, the uri, the
                                // autoplay flag and the play intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(track_info.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obvavik.shelat.extra.FROM_URI", track_info.uri);
                                    intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                    intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio98716");
                            }
                            else
                            {
                                // No PendingIntent means nothing would play afterwards, so the
                                // user is told instead.
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }
                break;

                // download
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem track_info = playlist.getItem(id);

                        if (track_info != null && track_info.isDownloadable() && !track_info.type.isLiveStream())
                        {
                            // Same direct-or-intent split as download-and-play, but without
                            // autoplay.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", track_info.uri);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.download(track_info.uri);
                            }
                        }
                    }
                }
                break;

                // cancel download
                case 13:
                {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem track_info = playlist.getItem(id);

                        if (track_info != null)
                        {
                            audioCacheService.cancelDownload(track_info.uri);
                        }
                    }
                }
                break;

                // play
                case 14:
                // Both groups start the row's track through playTrack and log a Play event, as a
                // row tap does.
                case 15:
                {
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio98716");
                }
                break;

                // pause
                case 16:
                {
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing.
                    if (playbackService != null && playlist != null
                            && playlist.matches(playbackService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        playbackService.startPosition = 0;
                        playbackService.setAutoResume(false);

                        Intent intent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
                        startService(intent);
                    }
                }
                break;

                // stop
                case 17:
                {
                    if (playbackService != null && playlist != null
                            && playlist.matches(playbackService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        playbackService.startPosition = 0;
                        playbackService.setAutoResume(false);

                        Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                        startService(intent);
                    }
                }
                break;

                // reset progress
                case 18:
                {
                    if (playbackService != null && playlist != null)
                    {
                        // On the current track the service seeks to 0 and the cache's saved
                        // progress is zeroed. On any other row only the cache's saved progress is
                        // zeroed, which needs a bound cache service. The rows are redrawn only
                        // when something changed.
                        boolean actingOnCurrent = playlist.matches(playbackService.getPlaylist()) && playlist.isCurrentIndex(id);
                        boolean changedSomething = false;

                        if (actingOnCurrent)
                        {
                            playbackService.startPosition = 0;
                            playbackService.setAutoResume(false);
                            playbackService.seekTo(0);

                            // reset item's progress in the cache
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }

                            changedSomething = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                // reset item's progress in the cache
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                                changedSomething = true;
                            }
                        }

                        if (changedSomething)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // delete downloaded file
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem track_info = playlist.getItem(id);

                        if (track_info != null)
                        {
                            // Same direct-or-intent split as downloads, with the DELETE action.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", track_info.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteDownload(track_info.uri);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list view, restores saved state, then either builds the
     * playlist from resources or asks the manager service to load it. Volume keys are routed to
     * music, and theme colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // keep the manager handy
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio98716_activity_title);

        // initialize controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 keeps the inflated layout's own root id instead of replacing it.
            stub.setInflatedId(-1);
            View newView = stub.inflate();

            if (newView == null)
            {
                // if the view did not inflate, remove it so the onscreen controls don't take up room
                stub.setVisibility(View.GONE);
            }
        }

        // connect controls to click listener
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // initialize list control
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used here and in later methods without null checks, so the layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true); // optimization
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // derive general-purpose accent color
        if (appNameResId == -1)
        {
            // Resolved once; the share fallbacks use it for the app name.
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;

        // restore saved state
        if (savedInstanceState != null)
        {
            // These keys mirror onSaveInstanceState. A restored pendingItem means a fetch was
            // under way, which also counts as restoring track info.
            pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
            pendingShowCode = savedInstanceState.getInt("PendingShowCode", -1);
            // restore track info display state saved when configuration changed
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                restoringTrackInfo = true;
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
                // Puts the saved title back before the service reconnects.
                setTitleText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // Only a fresh launch honours AutoPlayTrack, so recreation doesn't replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // No default auto-play. Below, if the manager is already loading for this player, no
        // second load starts; the flags then come from saved state or, on a fresh start, from the
        // resource arrays.
        autoPlayPending = false;

        // create playlist from our resources if necessary
        if (!Audio98716_PlaylistManager.isLoading(this))
        {
            // determine if we're in expandable mode based on the types of entries in the files array
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio98716_track_types, R.array.Audio98716_track_files);

            if (playlistExpandable)
            {
                // need a refresh button when we're in expandable mode
                refreshNeeded = true;

                // A fresh start loads with a one-day limit; while track info is shown or being
                // restored the limit is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // use given list; no refresh button needed
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id as the template built in expandPlaylist.
                builder.id = "Audio98716/playlist_64";
                builder = builder.fromResources(this,
                        R.array.Audio98716_track_files,
                        R.array.Audio98716_track_titles,
                        R.array.Audio98716_track_descriptions,
                        R.array.Audio98716_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlayerShuffleMode();
                builder.repeatMode = getPlayerRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // A non-expandable list is shown at once; no broadcast is awaited.
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // determine if we're in expandable mode based on the types of entries in the files array
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio98716_track_types, R.array.Audio98716_track_files);
            }

            // An expansion already in progress shows the spinner again.
            if (Audio98716_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // make hardware volume control change media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            // Recorded for later comparison; stays -1 without a display.
            displayRotation = display.getRotation();
        }

        // -1 selects theme-derived colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // track info view
            case 2:
            {
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int which)
                                    {
                                        // user hit Done to close dialog
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface)
                                    {
                                        // user hit an area outside the dialog to close it
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            }
            break;

            // progress while getting track info
            case 3:
            {
                ProgressDialog progress_dialog = new ProgressDialog(this);
                dialog = progress_dialog;

                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);

                // Cancelling stops the task and removes this dialog, so the next request builds it
                // afresh; with no task running, cancel only dismisses it.
                progress_dialog.setOnCancelListener
                        (
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface)
                                    {
                                        // cancel and detach task
                                        if (infoTask != null)
                                        {
                                            infoTask.cancel(true);
                                            infoTask = null;
                                            pendingItem = null;
                                            removeDialog(3);
                                        }
                                    }
                                }
                        );
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon when enabled, and removed otherwise.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only when needed, and a spinner requested before the menu existed is
        // applied now.
        if (refreshNeeded)
        {
            // allow data to be fetched again
            refreshItem = menu.findItem(R.id.refresh);

            if (progressRunning)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant finishes menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Stops blinking, cancels any info fetch and drops the service reference before the base
        // class tears down.
        blinker.stop();
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        playbackService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handledIt = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Always answers with the no_current_track toast.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();

                handledIt = true;
            }
            break;

            case R.id.refresh:
            {
                // save the current scroll position and expand the playlist again
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio98716");

                handledIt = true;
            }
            break;

            case R.id.repeat_mode_all:
            {
                // Repeat items act only with a playlist; without one they fall through to the base
                // class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledIt = true;
                }
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledIt = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledIt = true;
                }
            }
            break;

            case R.id.share:
            {
                String msgText = "";

                // When the service has a track, the text is its now-playing text unless that is
                // no_track, plus the item's uri if hasUrl. Otherwise the current playlist item is
                // described. Empty text falls back to the app name.
                if (playbackService != null && playbackService.hasTrack())
                {
                    final String titleString = playbackService.getNowPlayingText();

                    if (titleString != null && titleString.length() > 0 && !titleString.equals(getString(R.string.no_track)))
                    {
                        msgText = getString(R.string.listening_to, titleString);
                    }

                    final AudioItem audioItem = playbackService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (msgText.length() > 0)
                        {
                            msgText += " ";
                        }

                        msgText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msgText = describeItem(playlist.getCurrentItem());
                }

                if (msgText.length() == 0)
                {
                    msgText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);

                startActivity(shareIntent);
                handledIt = true;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                // Shuffle items leave handledIt false, so the base class also sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.stop:
            {
                if (playbackService != null)
                {
                    Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                    startService(intent);
                }

                handledIt = true;
            }
            break;

            default:
                break;
        }

        return handledIt || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved on every pause so restoreScrollPosition finds it after recreation or on return.
        saveScrollPosition();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields; each empty field hides its heading,
        // divider line and text.
        if (id == 2)
        {
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            // set track info title
            TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (title_text != null)
            {
                // A null or empty title shows track_has_no_title.
                title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // set track info artist text, hide heading and line if no artist info
            final View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
            final View artist_line = trackInfoView.findViewById(R.id.artist_line);
            final TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artist_heading != null)
                {
                    artist_heading.setVisibility(View.VISIBLE);
                }

                if (artist_line != null)
                {
                    artist_line.setVisibility(View.VISIBLE);
                }

                if (artist_text != null)
                {
                    artist_text.setText(trackInfoArtist);
                    artist_text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artist_heading != null)
                {
                    artist_heading.setVisibility(View.GONE);
                }

                if (artist_line != null)
                {
                    artist_line.setVisibility(View.GONE);
                }

                if (artist_text != null)
                {
                    artist_text.setVisibility(View.GONE);
                }
            }

            // set track info album text, hide heading and line if no album info
            final View album_heading = trackInfoView.findViewById(R.id.album_heading);
            final View album_line = trackInfoView.findViewById(R.id.album_line);
            final TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (album_heading != null)
                {
                    album_heading.setVisibility(View.VISIBLE);
                }

                if (album_line != null)
                {
                    album_line.setVisibility(View.VISIBLE);
                }

                if (album_text != null)
                {
                    album_text.setText(trackInfoAlbum);
                    album_text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (album_heading != null)
                {
                    album_heading.setVisibility(View.GONE);
                }

                if (album_line != null)
                {
                    album_line.setVisibility(View.GONE);
                }

                if (album_text != null)
                {
                    album_text.setVisibility(View.GONE);
                }
            }

            // set track info year text, hide heading and line if no year info
            final View year_heading = trackInfoView.findViewById(R.id.year_heading);
            final View year_line = trackInfoView.findViewById(R.id.year_line);
            final TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (year_heading != null)
                {
                    year_heading.setVisibility(View.VISIBLE);
                }

                if (year_line != null)
                {
                    year_line.setVisibility(View.VISIBLE);
                }

                if (year_text != null)
                {
                    year_text.setText(trackInfoYear);
                    year_text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (year_heading != null)
                {
                    year_heading.setVisibility(View.GONE);
                }

                if (year_line != null)
                {
                    year_line.setVisibility(View.GONE);
                }

                if (year_text != null)
                {
                    year_text.setVisibility(View.GONE);
                }
            }

            // set track info shoutcast text, hide heading and line if no shoutcast info
            View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);

            TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcast_heading != null)
                {
                    shoutcast_heading.setVisibility(View.VISIBLE);
                }

                if (shoutcast_line != null)
                {
                    shoutcast_line.setVisibility(View.VISIBLE);
                }

                if (shoutcast_text != null)
                {
                    shoutcast_text.setText(trackInfoShoutcast);
                    shoutcast_text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcast_heading != null)
                {
                    shoutcast_heading.setVisibility(View.GONE);
                }

                if (shoutcast_line != null)
                {
                    shoutcast_line.setVisibility(View.GONE);
                }

                if (shoutcast_text != null)
                {
                    shoutcast_text.setVisibility(View.GONE);
                }
            }

            // set track info description text, hide heading and line if no description info
            View description_heading = trackInfoView.findViewById(R.id.description_heading);
            View description_line = trackInfoView.findViewById(R.id.description_line);

            TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (description_heading != null)
                {
                    description_heading.setVisibility(View.VISIBLE);
                }

                if (description_line != null)
                {
                    description_line.setVisibility(View.VISIBLE);
                }

                if (description_text != null)
                {
                    description_text.setText(trackInfoDescription);
                    description_text.setVisibility(View.VISIBLE);

                    // if the scroll position was saved, restore it
                    final ScrollView scroll_view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scroll_view != null)
                    {
                        // Posted so the scroll happens after the view is laid out.
                        scroll_view.post(
                                new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroll_view.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                    }
                }
            }
            else
            {
                if (description_heading != null)
                {
                    description_heading.setVisibility(View.GONE);
                }

                if (description_line != null)
                {
                    description_line.setVisibility(View.GONE);
                }

                if (description_text != null)
                {
                    description_text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Picks the fetcher. Live streams use StreamInfoTask2 unless the url already failed,
            // assets use AssetInfoTask on a file descriptor, and anything else uses StreamInfoTask
            // on the uri. Each path ends in showTrackInfo.
            final AudioItem itemToUse = pendingItem;

            if (itemToUse != null)
            {
                if (itemToUse.type.isLiveStream())
                {
                    // A url that already failed, or a null one, skips the fetch and shows plain
                    // info.
                    if (isNewHtml(itemToUse.uri))
                    {
                        pendingItem = itemToUse;

                        Downloader.DownloadListener streamListener = new Downloader.DownloadListener()
                        {
                            @Override
                            public void onDownloaded(TrackInfo2 info)
                            {
                                showTrackInfo(itemToUse, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only a missing status page or an unparsable page is remembered;
                                // other errors leave the url free for a retry.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML)
                                {
                                    lastHtml = url;
                                }
                            }
                        };

                        StreamInfoTask2 task = new StreamInfoTask2(streamListener);
                        infoTask = task;

                        task.execute(new String[]{
                                itemToUse.uri
                        });
                        return;
                    }

                    showTrackInfo(itemToUse, TrackInfo2.empty());
                    return;
                }

                pendingItem = itemToUse;

                TrackInfoCallback listener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        showTrackInfo(itemToUse, TrackInfo2.empty());
                        // Posted after showTrackInfo's runnable, which blanks these fields.
                        if (info != null)
                        {
                            handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            // Runs after showTrackInfo's runnable, so these values
                                            // are not blanked again. Rebuilding dialog 2 makes
                                            // onPrepareDialog show the new sections.
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            removeDialog(2);
                                            showDialog(2);
                                        }
                                    });
                        }
                    }
                };

                if (itemToUse.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;

                    // build fd for file and hand over
                    try
                    {
                        String aName = itemToUse.uri;
                        final String folderPath = playlist != null ? playlist.folder : null;
                        // Example: folder tracks and uri a.mp3 open tracks/a.mp3; a null or empty
                        // folder opens a.mp3.
                        String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + aName : aName;

                        task.execute(new AssetFileDescriptor[]{
                                getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException ioe)
                    {
                        // If the asset can't be opened, the fetch is abandoned and plain info is
                        // shown instead.
                        ioe.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfo(itemToUse, TrackInfo2.empty());
                                        }
                                    });
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;

                task.execute(new String[]{
                        itemToUse.uri
                });
                return;
            }

            // With no pending item, the progress dialog is closed and a failure toast shown.
            if (handler != null)
            {
                handler.post(
                        new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Audio98716.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        }
                );
            }
        }
    }

    // determine which shuffle and repeat mode items are checked
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the current modes; ONE_TRACK and ALL_TRACKS have
        // their own entries, and any other mode checks off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                MenuItem subitem = submenu.findItem(getPlayerShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subitem != null)
                {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                int child_id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getPlayerRepeatMode();

                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        child_id = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        child_id = R.id.repeat_mode_all;
                    }
                    break;

                    default:
                        break;
                }

                MenuItem subitem = submenu.findItem(child_id);

                if (subitem != null)
                {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Codes 1 to 3 are the show codes used as request codes; the position comes from
            // pendingPermissionCode.
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not.
        pendingShowCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are reconsidered: EXPANDED re-expands, SAVED loads the file with a
        // one-day limit, and any other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio98716_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read back in onCreate.
        savedInstanceState.putInt("PendingPermissionCode", pendingPermissionCode);
        savedInstanceState.putInt("PendingShowCode", pendingShowCode);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // save track info display state
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is shown; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // save scroll position in track info dialog
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        // save player status
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // cache the user's stream preference before launching a player
        streamType = PodcastPreferences.getPlayerType(this);

        // bind to player service
        if (!serviceBound && !bindRequested)
        {
            // Set before binding, so a second onStart before the connection arrives doesn't bind
            // again; both services are bound together.
            bindRequested = true;

            // The START action intent identifies the service for binding, and BIND_AUTO_CREATE
            // creates the service if it isn't running.
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // register with broadcaster for player events
        if (serviceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null)
            {
                // Each receiver is registered with the local broadcast manager, so only broadcasts
                // sent inside the app reach it.
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // register with broadcaster for ringtone events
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

        // register with broadcaster for PlaylistManager events
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio98716.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio98716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio98716.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio98716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio98716.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // initialize player controls
        updatePlayerViews();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // save the expanded list so we don't get it over and over
        if (playlistExpandable && !Audio98716_PlaylistManager.isSaving(this))
        {
            savePlaylistFile();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // unbind from player service
        if (serviceBound || bindRequested)
        {
            // Both connections are released together, matching the paired bind in onStart.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }

        // unregister player receiver
        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        // unregister ringtone receiver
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

        // Cached views are dropped so they are looked up fresh after a restart.
        titleView = null;
        seekBar = null;

        // The spinner is hidden while stopped; a later expansion shows it again.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor)
    {
        // -1 means no swatch color: the controls keep their background, and contrastColor still
        // goes to applyThemeColor, where -1 selects theme colors.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(contrastColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout must hold every view this class looks up by id.
        setContentView(R.layout.audio_main);
    }

    /*
     *  Broadcast receivers
     */

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles manager replies. LOADED and EXPANDED install the new list, NOT_LOADED starts
            // an expansion, and ERROR with an ERROR_EXPANDING status hides the spinner.
            String action = intent.getAction();

            if ("com.obvavik.shelat.Audio98716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, against the old list: the new list is
                // attached when the service has no list or one matching ours. Example: if the
                // service holds an unrelated list, the new list isn't attached here.
                boolean attachToService = true;

                if (playbackService == null
                        || playbackService.getPlaylist() != null && !playbackService.getPlaylist().matches(playlist))
                {
                    attachToService = false;
                }

                // The saved modes are read before the list is swapped and then applied to the new
                // list.
                final Playlist.RepeatMode repeatMode = getPlayerRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlayerShuffleMode();
                Playlist newList = Audio98716_PlaylistManager.getLastPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync, redraw, icons and a save of the loaded list follow; then the controls
                    // catch up, and a paused list blinks.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylistFile();

                    if (attachToService)
                    {
                        playbackService.setPlaylist(playlist);
                        playbackService.startPosition = 0;
                    }

                    updatePlayerViews();

                    if (playbackService != null && isPlayingThisPlaylist()
                            && playbackService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.obvavik.shelat.Audio98716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Like LOADED, but without a save or a control redraw; the spinner is hidden at the
            // end even if no list arrived.
            if ("com.obvavik.shelat.Audio98716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean attachToService = true;

                if (playbackService == null
                        || playbackService.getPlaylist() != null && !playbackService.getPlaylist().matches(playlist))
                {
                    attachToService = false;
                }

                final Playlist.RepeatMode repeatMode = getPlayerRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlayerShuffleMode();
                Playlist newList = Audio98716_PlaylistManager.getLastPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (attachToService)
                    {
                        playbackService.setPlaylist(playlist);
                        playbackService.startPosition = 0;
                    }
                }

                hideRefreshAction();
                return;
            }

            // PlaylistManager does the save so we don't have to
            if (!"com.obvavik.shelat.Audio98716.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio98716.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // ERROR carries a status name, and valueOf throws on a name PlaylistStatus doesn't
                // define.
                String statusNow = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");

                if (statusNow != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusNow);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                // only a new change can put us back into the right list; we should not be updating views otherwise
                return;
            }

            // STATE_CHANGED mirrors the service state in the controls and always redraws the rows
            // so their icons follow.
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
            {
                String stateExtra = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateExtra))
                {
                    case Preparing:
                    {
                        // update text, time, icons, etc. for new track
                        if (playbackService != null)
                        {
                            setTitleText(playbackService.getNowPlayingText());
                        }

                        // A new track is starting: show pause, stop blinking, and zero the bar and
                        // elapsed label.
                        updatePlayPauseVisibility(true);
                        resetBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        resetBlink();

                        // Stopped blanks a real title but keeps no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                    }
                    break;

                    case Playing:
                    {
                        // Playing redraws everything, which also restarts the ticker.
                        updatePlayerViews();
                        updatePlayPauseVisibility(true);
                        resetBlink();
                    }
                    break;

                    case Paused:
                    {
                        updatePlayPauseVisibility(false);
                        // Paused shows play and blinks the elapsed time.
                        startBlink();
                    }
                    break;

                    default:
                        break;
                }

                // update progress values in the view for any updated item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position updates move the bar and label only while a seek bar is cached.
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String stream_title = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

                // An empty title becomes no_track. A real title arriving after a stop is blanked
                // unless the title already shows no_track.
                if (stream_title != null && stream_title.length() != 0)
                {
                    if (playbackService != null && playbackService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        stream_title = "";
                    }
                }
                else
                {
                    stream_title = getString(R.string.no_track);
                }

                setTitleText(stream_title);
                return;
            }

            if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.shelat.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with their message when one is sent; TRACK_CHANGED
                // changes nothing here.
                String error_message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");

                if (error_message != null)
                {
                    setTitleText(error_message);
                }
            }
        }
    }

    // brings cache item states in line with storage and playback state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the owner's playlist and
         * services from the background thread.
         */
        Audio98716 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reconciles each playlist item's cache entry and reports whether any entry changed.
            Playlist list = owner.playlist;
            boolean anyChanged = false;

            if (list != null && owner.audioCacheService != null)
            {
                // cacheUsable follows NetworkState.isWifi, and downloadAllowed follows isOnline.
                boolean cacheUsable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isOnline();

                if (owner.playbackService != null)
                {
                    boolean listsSame = owner.playlist.matches(owner.playbackService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row counts as current.
                    AudioItem currentItem = listsSame ? owner.playbackService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();

                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem item = owner.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                // A pinned entry loses its downloaded mark when the cache isn't
                                // usable or the file is gone.
                                if (cacheItem.pinned)
                                {
                                    if (!(cacheUsable && owner.cachedFileExists(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        anyChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned DOWNLOADED entry is confirmed when the cache is
                                    // usable and the file is present, and reset to NONE otherwise.
                                    if (cacheUsable && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    anyChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued entry starts downloading when online, if the item is
                                // downloadable and not live. PLAYING or STREAMING entries that
                                // aren't the current track are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!listsSame || !isCurrentItem))
                                {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and untouched otherwise.
                            if (listsSame && isCurrentItem)
                            {
                                CacheItem.CacheState newState;

                                if (owner.playbackService.isPlaying())
                                {
                                    if (owner.playbackService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!owner.playbackService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                owner.audioCacheService.setState(uri, newState);
                                anyChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // need to show the icons before the service connects
                    int itemCount = owner.playlist.size();

                    // Without a service only the downloaded marks are checked, with the same rules
                    // as above.
                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem item = owner.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    if (cacheUsable && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    owner.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cacheUsable && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                anyChanged = true;
                            }
                        }
                    }
                }
            }

            return anyChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean from doInBackground; rows are redrawn only when something changed and
            // the task wasn't cancelled.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                // refresh the display so items reflect their updated state
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
