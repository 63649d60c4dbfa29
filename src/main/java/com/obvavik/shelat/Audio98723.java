/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, while a
 * bound AudioCacheService handles downloads and stored progress. The playlist is built directly
 * from resource arrays, or, when those arrays are expandable, loaded or expanded by
 * Audio98723_PlaylistManager, which reports back through broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers three local receivers, and onStop unbinds and
 * unregisters them; the two must stay balanced. Player broadcasts update the seek bar, time
 * labels, title and play/pause buttons, but only while this activity's playlist is the one the
 * service holds. Row context menus set sounds after a write-settings and storage-permission chain,
 * share text, manage downloads and open a track info dialog that background tasks fill.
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
 * Acts as the click listener for the transport buttons and as both PlaylistAdapter callbacks, so
 * refreshPlaylistView passes this activity to the adapter as the row click and context menu
 * listeners.
 */
public class Audio98723 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
    {
    // context menu groups
    private static final int CONTEXTMENU_RINGTONE = 1;
    /**
     * Each constant is used as a menu group id, while the item id carries the row position;
     * onContextItemSelected switches on the group and reads the position back from the item id.
     */
    private static final int CONTEXTMENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXTMENU_ALARM = 3;
    private static final int CONTEXTMENU_SHARE = 4;
    private static final int CONTEXTMENU_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 have handlers in onContextItemSelected, but onCreateItemContextMenu adds
     * only the track info, ringtone, notification, alarm and share groups.
     */
    private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_DOWNLOAD = 12;
    private static final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_PLAY = 14;
    private static final int CONTEXTMENU_PLAY_DOWNLOADED = 15;
    private static final int CONTEXTMENU_PAUSE = 16;
    private static final int CONTEXTMENU_STOP = 17;
    private static final int CONTEXTMENU_RESET_POSITION = 18;
    private static final int CONTEXTMENU_DELETE_DOWNLOAD = 19;

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go through the managed showDialog, onCreateDialog and onPrepareDialog path, so
     * removeDialog is used to drop the progress dialog and have it built again on the next
     * request.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // request codes for the storage permission, one per sound type
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These request codes are not the same numbers as the sound types below (the alarm is 3 here
     * but 4 as a sound type), so the switches in requestSoundPermission and
     * onRequestPermissionsResult map one to the other instead of passing the code through.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // sound types understood by SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    /**
     * Passed as the RINGTONE_TYPE extra to SetRingtoneService and mapped to a display name by
     * getSoundTypeName, which throws for any other value.
     */
    private static final int RINGTONE_TYPE_ALARM = 4;

    private static boolean isParentsInitialized = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Filled in by onServiceConnected and cleared in onDestroy; the bind is asynchronous, so most
     * methods check it for null before use.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects; where it is null, the download and delete actions start
     * AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info description, captured in onSaveInstanceState and applied by
     * onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * These strings are what onPrepareDialog shows in the track info dialog; they are saved and
     * restored with the instance state so the dialog can be filled again after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem contextItem; // only set and change this on the UI thread
    TrackInfoTask pendingTask; // only set and change this on the UI thread
    /**
     * Holds the last stream URL whose status page could not be read, so hasNewHtml returns false
     * for it and the fetch is skipped; volatile so a write from the StreamInfoTask2 error callback
     * is seen by later reads on the UI thread.
     */
    volatile String lastHtml;
    /**
     * True when the resource track list can be expanded; then the playlist comes from the manager
     * service, is saved in onStop and is reloaded or expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are present;
     * onServiceConnected or refreshPlaylistView clears it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu refresh entry; null before onCreateOptionsMenu runs and whenever the menu
     * had no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show
     * it; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown; lets onPrepareDialog fill it and makes
     * onCreate load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataTask serviceLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been resolved yet; onCreate fills it once.
     */
    int appNameResId = -1;
    /**
     * -1 in both fields means no sound request is in progress; they are set and cleared together
     * and survive recreation through the saved state.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints are ARGB ints, here white with alpha 0xDF; applyToolbarColor replaces both,
     * defaultTint for the controls and activeTint for the mode indicators.
     */
    private int defaultTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * State the blink runnable shows next; flipped on each run.
     */
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int autoPlayTrack = -1; // will hold a track to play when the service is connected

    /**
     * Receives the AudioService binding requested in onStart or playTrack and reconciles the
     * service's playlist with this activity's.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
            {
            // Unwraps the service from ServiceBinder.serviceRef; serviceBound tells onStop and
            // playTrack that the connection is live.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Needs audioService set first, since it decides whether the seek bar is enabled and
            // what the title shows.
            refreshControls();

            // A paused track of this playlist makes the current-time label blink, matching the
            // Paused broadcast handling.
            if(audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                startTitleBlink();
                }

            if(playlist != null && audioService != null)
                {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already holds a playlist keeps it; only when it matches ours does
                // the activity adopt the service's instance, so both share one object with the
                // service's current index and order.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                    if(playlist.matches(servicePlaylist))
                        {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        // The adapter is pointed at the same shared instance so row highlighting
                        // follows the service's current track.
                        if(adapter != null) adapter.setPlaylist(servicePlaylist);
                        }
                    }
                else
                    {
                    // the service has no playlist yet, give it ours
                    audioService.setPlaylist(playlist);
                    // The service had no playlist, so ours becomes its playlist from the start
                    // with no start offset and no auto-resume.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    }

                // A track from the launching intent's AutoPlayTrack extra takes priority over the
                // generic autoplay of track 0; each is consumed here once so a later rebind does
                // not start it again.
                if(autoPlayTrack >= 0)
                    {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    }
                else if(autoPlayPending)
                    {
                    playTrack(0);
                    autoPlayPending = false;
                    }
                }

            // Icons come from the effective modes, which read the saved preferences first, so they
            // are right even before the playlist loads.
            updateModeIcons();
            }

        @Override
        public void onServiceDisconnected(ComponentName className)
            {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
            {
            // Unwrapped the same way as the audio service; cacheBound mirrors serviceBound for
            // this connection.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Switches the cache service to audio_cache.dat, then passes this activity's own cache
            // file name to requestMergeAndDelete.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio98723_cache.dat");
            }

        @Override
        public void onServiceDisconnected(ComponentName className)
            {
            cacheBound = false;
            serviceLoader = null;
            }
        };

    /**
     * The runnable given to Blinker toggles the current-time label between visible and invisible
     * on each run; startTitleBlink and hideTitleBlink start and stop it for the paused state.
     */
    private Blinker blinker = new Blinker(
            new Runnable()
                {
                @Override
                public void run()
                    {
                    // The label is looked up lazily, so a run before the first lookup does
                    // nothing.
                    if(currentTimeView == null) return;

                    if(titleBlinkOn) currentTimeView.setVisibility(View.VISIBLE);
                    else currentTimeView.setVisibility(View.INVISIBLE);

                    titleBlinkOn = !titleBlinkOn;
                    }
                }
    );

    /**
     * Polls the service position once a second; it reposts itself only while the service is
     * playing, so pausing ends the loop and refreshControls starts it again.
     */
    private Runnable progressUpdater = new Runnable()
        {
        @Override
        public void run()
            {
            if(audioService == null) return;

            if(seekBar != null)
                {
                int currentPosition = audioService.getPosition();

                // -1 means the service has no position; the bar is then given -1, which SeekBar
                // clamps to 0, and the label shows 0:00.
                if(currentPosition != -1)
                    {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                else
                    {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                    }

                if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };

    /**
     * Builds the share text from an item: the title, followed by any artist, album and year in
     * parentheses, then the URL when the item has one; with no title the item's URI alone is used,
     * and a null item gives an empty description. The result is wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item)
        {
        String describedText = "";

        if(item != null)
            {
            String title = item.title;

            if(title != null && title.length() > 0)
                {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only an album "B" it gives "Song (B)".
                if(hasArtist || hasAlbum || hasYear)
                    {
                    String text = title + " (";

                    if(hasArtist)
                        {
                        text += artist;
                        if(hasAlbum) text += ", " + album;
                        if(hasYear) text += ", " + year;
                        }
                    else if(hasAlbum)
                        {
                        text += album;
                        if(hasYear) text += ", " + year;
                        }
                    else
                        {
                        text += year;
                        }

                    title = text + ")";
                    }

                if(item.hasUrl())
                    {
                    // The title is not empty on this path, so a space separates it from the URI,
                    // as in "Song (A)" followed by a space and the URI.
                    describedText = (title.length() > 0 ? title + " " : title) + item.uri;
                    }
                else
                    {
                    describedText = title;
                    }
                }
            else if(item.uri != null && item.uri.length() > 0)
                {
                describedText = item.uri;
                }
            }

        return getString(R.string.listening_to, describedText);
        }

    /**
     * Storage step of setting a sound: stores the request and item index, then either asks for
     * WRITE_EXTERNAL_STORAGE, possibly after a rationale dialog, and finishes in
     * onRequestPermissionsResult, or, when the permission is already granted, sets the sound at
     * once and clears the pending pair.
     */
    private void requestSoundPermission(int permissionRequest, int index)
        {
        pendingPermissionRequest = permissionRequest;
        pendingItemIndex = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
            // When the user has refused before, a confirm dialog explains the need first; only its
            // OK button goes on to the system permission prompt.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                            {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                                {
                                switch(which)
                                    {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, which
                                        // onRequestPermissionsResult maps back to a sound type
                                        // together with pendingItemIndex.
                                        ActivityCompat.requestPermissions(Audio98723.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        return;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        return;
                                    }
                                }
                            },
                        new DialogInterface.OnCancelListener()
                            {
                            @Override
                            public void onCancel(DialogInterface dialog)
                                {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                }
                            }
                );
                return;
                }

            // Returns with the pending pair still set; onRequestPermissionsResult reads
            // pendingItemIndex and then clears both.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            return;
            }

        // storage permission is available
        switch(permissionRequest)
            {
            // Maps each request code to its sound type, e.g. PERMISSION_REQUEST_ALARM (3) to
            // RINGTONE_TYPE_ALARM (4).
            case PERMISSION_REQUEST_RINGTONE:
                setItemAsSound(index, RINGTONE_TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setItemAsSound(index, RINGTONE_TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM:
                setItemAsSound(index, RINGTONE_TYPE_ALARM);
                break;

            default:
                break;
            }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
        }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillisecs
     * as the maximum age extra; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
        {
        Intent managerIntent = new Intent("com.obvavik.shelat.Audio98723.PlaylistManager.action.LOAD", null, this, Audio98723_PlaylistManager.class);
        managerIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98723_playlist.json");
        managerIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(managerIntent);
        }

    /**
     * Fills the dialog fields for a live stream: the item title plus the current song, and a block
     * of status, listener counts and bitrate lines. Artist, album and year are cleared, and a null
     * or empty TrackInfo2 leaves only the item title and description.
     */
    private void populateStreamInfo(AudioItem item, TrackInfo2 trackInfo)
        {
        String streamInfo;

        // Compares by reference with TrackInfo2.empty(), so only that exact instance counts as
        // empty.
        if(trackInfo != null && trackInfo != TrackInfo2.empty())
            {
            String lineSeparator = System.getProperty("line.separator");

            // Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;

            // A status of 0 shows the offline text and any other value the online text; each line
            // is joined with the platform line separator.
            streamInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
            }
        else
            {
            trackInfoTitle = item.title;
            streamInfo = "";
            }

        trackInfoShoutcast = streamInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        }

    /**
     * Called from the StreamInfoTask2 listener; clears the pending task and item at once, then
     * posts to the handler, created on the UI thread, so the dialog calls run there.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
        {
        pendingTask = null;
        contextItem = null;

        if(handler != null) handler.post(
                new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        // Dropping the progress dialog with removeDialog makes the next track info
                        // request build and prepare it again, which is what starts a new fetch.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        populateStreamInfo(item, trackInfo);

                        // A new dialog starts at the top of the description instead of an earlier
                        // saved offset.
                        trackInfoScrollY = 0;

                        // set the flag so onPrepareDialog can refresh the fields if this activity
                        // is recreated while the dialog is showing
                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);

                        hasNewHtml(item.uri);
                        }
                    });
        }

    /**
     * SEQUENTIAL and any other mode draw the shuffle icon in activeTint, while SHUFFLE keeps the
     * current drawable and uses defaultTint, so the tint alone tells the two states apart.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
        {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(shuffleIcon != null)
            {
            switch(shuffleMode)
                {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
     * saves it under PLAYLIST_MODE and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
        {
        if(playlist != null)
            {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the list immediately; switching back only changes the
            // mode field.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
            }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if(servicePlaylist != null)
            {
            servicePlaylist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                // Skips a second shuffle when the service's playlist already has the activity
                // playlist's order, for instance when onServiceConnected made them the same
                // object, so the order just produced is kept.
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
                }
            }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
                {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getEffectiveShuffleMode sees the new value right
                // away.
                editor.commit();
                }
            }

        if(message != null && message.length() > 0) showToast(message);
        }

    /**
     * OFF shows the plain repeat icon in activeTint; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, both in defaultTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
        {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if(repeatIcon != null)
            {
            switch(repeatMode)
                {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    /**
     * Updates the service, the activity's playlist, the icon and the REPEAT_MODE preference, then
     * shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
        {
        if(audioService != null) audioService.setRepeatMode(repeatMode);

        if(playlist != null)
            {
            playlist.repeatMode = repeatMode;
            }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
                {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
                }
            }

        if(message != null && message.length() > 0) showToast(message);
        }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or a touch outside goes to cancelListener instead.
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
     * Exactly one of play and pause is visible: pause only when playing is true and this
     * activity's playlist is the service's. The buttons live in the inflated controls layout and
     * are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing)
        {
        boolean currentPlaylistActive = playing && isCurrentPlaylistActive();

        if(playButton == null)
            {
            playButton = (ImageButton)findViewById(R.id.play);
            }

        if(playButton != null)
            {
            if(currentPlaylistActive) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
            }

        if(pauseButton == null)
            {
            pauseButton = (ImageButton)findViewById(R.id.pause);
            }

        if(pauseButton != null)
            {
            if(currentPlaylistActive) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
            }
        }

    /**
     * False without a cache service or with a null or empty name; otherwise checks that the file
     * exists at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName)
        {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
        }

    /**
     * True for a non-null URL that differs from lastHtml; onPrepareDialog uses it to decide
     * whether to fetch a stream's status page.
     */
    private boolean hasNewHtml(String html)
        {
        return html != null && !html.equals(lastHtml);
        }

    /**
     * Write-settings step, used when Settings.System.canWrite is false: stores the request, and
     * after confirmation opens the system screen for this package; onActivityResult continues with
     * requestSoundPermission using the stored pair.
     */
    private void requestWriteSettings(int permissionRequest, int index)
        {
        pendingPermissionRequest = permissionRequest;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                        {
                        switch(which)
                            {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                // send the user to the settings screen to enable WRITE_SETTINGS permission
                                Intent setSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page of this app's own
                                // package.
                                setSettingsIntent.setData(Uri.parse("package:com.obvavik.shelat"));
                                startActivityForResult(setSettingsIntent, REQUEST_WRITE_SETTINGS);
                                return;
                                }

                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                return;
                            }
                        }
                    },
                new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        }
                    }
        );
        }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the current track.
     * If the service's playlist differs from the previous one and does not match the new one,
     * nothing changes; otherwise the new list's index is aimed at the item the service is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
        {
        if(audioService != null && newPlaylist != null)
            {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
                {
                // Cached comparison results are cleared so the isEqualTo and matches calls
                // below compare the current lists.
                Playlist.prepare();

                // Only a service playlist that is not the activity's previous list needs its
                // current track found in the new list.
                if(!servicePlaylist.isEqualTo(playlist))
                    {
                    if(!servicePlaylist.matches(newPlaylist)) return;

                    // set the current track based on what's currently playing
                    int playlistPosition = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points at the item being
                    // played; otherwise that item is searched in the new list by equality, then by
                    // URI, so a track that moved from index 2 to index 5 is found at 5.
                    if(playlistPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistPosition), audioService.getCurrentItem()))
                        {
                        AudioItem nowPlaying = audioService.getCurrentItem();

                        if(nowPlaying != null)
                            {
                            playlistPosition = newPlaylist.indexOf(nowPlaying);

                            if(playlistPosition == -1) playlistPosition = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        else
                            {
                            playlistPosition = -1;
                            }
                        }

                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if(newPlaylist.isValidIndex(playlistPosition))
                        {
                        newPlaylist.setCurrentIndex(playlistPosition);
                        }
                    }

                // Carries the player state over, which saveListPosition later stores with the
                // current track.
                newPlaylist.playerState = audioService.getState();
                }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
            }
        }

    /**
     * Reuses one Toast instance, so a new message replaces the text of the one showing instead of
     * queueing behind it.
     */
    private void showToast(String message)
        {
        if(message == null || message.length() == 0) return;

        if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if(toast != null)
            {
            toast.setText(message);
            toast.show();
            }
        }

    /**
     * Sets both tints and paints the controls. A value of -1 means no color given: defaultTint
     * then comes from the primary text color of the toolbar theme when one resolves, otherwise
     * keeps its value. activeTint starts equal to defaultTint and becomes the theme's secondary
     * text color when a theme exists; buttons and time labels use defaultTint, the two mode
     * indicators activeTint.
     */
    private void applyToolbarColor(int toolbarTextColor)
        {
        if(toolbarTextColor == -1)
            {
            // no color given, use the text color of a custom toolbar theme if there is one
            int resolvedId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // A resource id of 0 means the toolbar_theme attribute did not resolve.
            if(resolvedId != 0)
                {
                defaultTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resolvedId));
                }
            }
        else
            {
            defaultTint = toolbarTextColor;
            }

        activeTint = defaultTint;

        // if using a custom toolbar theme, get the active text color from the theme
        int resolvedId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // The secondary text color call receives defaultTint as the value to use when the theme
        // gives none.
        if(resolvedId != 0) activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resolvedId), defaultTint);

        ImageView img;

        img = (ImageView)findViewById(R.id.play);
        if(img != null) img.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.pause);
        if(img != null) img.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if(text != null) text.setTextColor(defaultTint);

        text = (TextView)findViewById(R.id.time_current);
        if(text != null) text.setTextColor(defaultTint);

        img = (ImageView)findViewById(R.id.prev);
        if(img != null) img.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.next);
        if(img != null) img.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if(img != null) img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.indicator_repeat);
        if(img != null) img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        text = (TextView)findViewById(R.id.time_total);
        if(text != null) text.setTextColor(defaultTint);
        }

    /**
     * Final step of setting a sound: checks for mounted external storage, a playlist, a valid
     * index, an item that is not a live stream and, for ringtones, telephony, with a long toast
     * naming the reason on each failure; then starts SetRingtoneService with the item, the
     * playlist folder and the sound type.
     */
    private void setItemAsSound(int index, int soundType)
        {
        if(!isExternalStorageMounted())
            {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
            }

        if(playlist == null)
            {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
            }

        AudioItem playlistItem = null;

        // An out-of-range index leaves the item null and shows the could-not-get-item toast.
        if(playlist.isValidIndex(index)) playlistItem = playlist.getItem(index);

        if(playlistItem == null)
            {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
            }

        if(playlistItem.type.isLiveStream())
            {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
            }

        if(!hasTelephony() && soundType == RINGTONE_TYPE_RINGTONE)
            {
            // can not set as ringtone on a Wi-Fi only device
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            // Notification and alarm sounds are still allowed without telephony; only the ringtone
            // is refused.
            return;
            }

        Intent setIntent = new Intent(this, SetRingtoneService.class);
        setIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", playlistItem);
        setIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setIntent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(setIntent);
        }

    private void setTotalTime(String time)
        {
        if(totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null) totalTimeView.setText(time);
        }

    /**
     * Sets the playlist's current index, then, if the adapter has an item at that position and the
     * service exists, gives the playlist to the service and starts its play action with the index.
     * The item comes from the adapter, so the position must be valid for the adapter's list.
     */
    private void playTrack(int position)
        {
        if(playlist != null)
            {
            playlist.setCurrentIndex(position);
            }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(position) : null;

        if(trackItem != null && audioService != null)
            {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing titleView makes refreshControls rewrite the title from the service's
            // now-playing text, since it does that only when titleView is null or the status is
            // the no-track text.
            titleView = null;

            // Starting the service does not bind it; when the connection has dropped, binding here
            // lets onServiceConnected run refreshControls later instead.
            if(!serviceBound)
                {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
                }

            refreshControls();
            }
        }

    private void setCurrentTime(String time)
        {
        if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(time);
        }

    private static String getEventName()
        {
        return "Audio".toLowerCase() + "_event";
        }

    /**
     * Maps 1, 2 and 4 to their display names; any other value, such as 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
        {
        int resid;

        switch(soundType)
            {
            case RINGTONE_TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }

        return getString(resid);
        }

    /**
     * statusText is kept even when the view is missing; onSaveInstanceState saves it and
     * refreshControls and the player broadcasts compare it with the no-track text.
     */
    private void setTrackTitle(String title)
        {
        statusText = title;

        if(titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null) titleView.setText(title);
        }

    /**
     * Registers a playlist with only id, source, modes and owner set as the manager's current
     * playlist, then asks the manager to expand it from the four resource arrays and save the
     * result. The PLAYLIST_EXPANDED or ERROR broadcast hides the spinner shown here.
     */
    private void expandPlaylist()
        {
        Intent managerIntent = new Intent("com.obvavik.shelat.Audio98723.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio98723_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the resource-built playlist in onCreate.
        builder.id = "Audio98723/playlist_67";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio98723_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four arrays are passed as resource ids and are read in parallel by the manager, the
        // same arrays onCreate uses for the non-expandable path.
        managerIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio98723_track_files);
        managerIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio98723_track_titles);
        managerIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio98723_track_descriptions);
        managerIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio98723_track_types);
        managerIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98723_playlist.json");
        managerIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        showRefreshItem();
        }

    /**
     * Creates the adapter on the first call, otherwise swaps in the current playlist, restores the
     * scroll position, then handles pending autoplay once both the playlist and the service exist.
     * Autoplay starts only when the service is stopped, or paused on another playlist, so a paused
     * track of this playlist is not restarted.
     */
    private void refreshPlaylistView()
        {
        if(recyclerView == null) return;

        if(recyclerView.getAdapter() == null)
            {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio98723));
            }
        else
            {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter != null) adapter.setPlaylist(playlist);
            }

        restoreListPosition();

        if(playlist != null && audioService != null)
            {
            if(autoPlayTrack >= 0)
                {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                    playTrack(autoPlayTrack);
                    }

                // Cleared even when playback did not start, so the launch track is tried only
                // once.
                autoPlayTrack = -1;
                }
            else
                {
                // No pending autoplay; returning here leaves autoPlayPending as it is.
                if(!autoPlayPending) return;

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                    playTrack(0);
                    }
                }

            autoPlayPending = false;
            }
        }

    /**
     * Private preferences holding the saved repeat and shuffle modes; list position uses the
     * separate per-activity preferences instead.
     */
    private SharedPreferences getPrefs()
        {
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
        }

    /**
     * The saved preference wins, and getSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks apply only when getPrefs gives null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
        {
        // check for saved pref
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // check for playlist and player
        if(repeatMode == null)
            {
            if(playlist != null)
                {
                repeatMode = playlist.repeatMode;
                }
            else if(audioService != null)
                {
                repeatMode = audioService.getRepeatMode();
                }
            else
                {
                repeatMode = Playlist.RepeatMode.OFF;
                }
            }

        return repeatMode;
        }

    /**
     * Same order as for repeat: saved preference, with SEQUENTIAL when nothing is stored, then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
        {
        // check for saved pref
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        // check for playlist and player
        if(shuffleMode == null)
            {
            if(playlist != null)
                {
                shuffleMode = playlist.shuffleMode;
                }
            else if(audioService != null)
                {
                shuffleMode = audioService.getShuffleMode();
                }
            else
                {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }

        return shuffleMode;
        }

    private Playlist.RepeatMode getSavedRepeatMode()
        {
        SharedPreferences prefs = getPrefs();

        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // RepeatMode constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        }

    private Playlist.ShuffleMode getSavedShuffleMode()
        {
        SharedPreferences prefs = getPrefs();

        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // ShuffleMode constant.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        }

    /**
     * Reads the index saved by saveListPosition, or 0 when none is stored, from this activity's
     * own preferences.
     */
    private void restoreListPosition()
        {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
            {
            int savedIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(savedIndex);
            }
        }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current track;
     * RecyclerView.NO_POSITION, meaning no row is fully visible, is stored as 0.
     */
    private void saveListPosition()
        {
        if(layoutManager == null) return;

        int currentOffset = layoutManager.findFirstCompletelyVisibleItemPosition();

        if(currentOffset == RecyclerView.NO_POSITION) currentOffset = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
                {
                editor.putInt("listIndex", currentOffset);

                if(playlist != null)
                    {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                // commit is synchronous, so the values are on disk before the refresh or pause
                // that called this continues.
                editor.commit();
                }
            }
        }

    /**
     * Used when playback stops, so the bar and the label both read zero.
     */
    private void resetSeekBar()
        {
        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) seekBar.setProgress(0);

        setCurrentTime("0:00");
        }

    /**
     * True only when the service's playlist matches this activity's; UI updates and player
     * broadcasts are gated on it so another activity's playback is not reflected here.
     */
    private boolean isCurrentPlaylistActive()
        {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        }

    private boolean canWriteSettings()
        {
        // Before Android M there is no separate write-settings permission, so this is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, gives false.
     */
    private boolean hasTelephony()
        {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

    private void startTitleBlink()
        {
        if(blinker != null) blinker.start();
        }

    private static boolean isExternalStorageMounted()
        {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

    private void showRefreshItem()
        {
        // when the menu is not created yet, remember to show the progress as soon as it is
        if(refreshItem != null)
            {
            // Replaces the refresh icon with the progress layout until hideRefreshItem removes it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
            }
        else
            {
            progressPending = true;
            }
        }

    private void hideRefreshItem()
        {
        // Clears the flag too, so a menu created later does not show the spinner again.
        if(refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);

        progressPending = false;
        }

    /**
     * Looks up the seek bar again on each call because onStop drops it. With this playlist active,
     * the bar gets the duration, position and a seek listener, the title is filled if needed and
     * the progress poll restarts; otherwise everything resets to the no-track state and the list
     * is redrawn.
     */
    private void refreshControls()
        {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar == null) return;

        if(audioService != null && isCurrentPlaylistActive())
            {
            seekBar.setEnabled(true);

            if(audioService.hasTrack())
                {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when nothing meaningful is shown yet,
                // so a title set by a broadcast is not overwritten.
                if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                    setTrackTitle(audioService.getNowPlayingText());
                    }

                int currentPosition = audioService.getPosition();
                String currentTime;

                if(currentPosition != -1)
                    {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                    }
                else
                    {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                    }

                setCurrentTime(currentTime);

                int duration = audioService.getDuration();
                // A duration of -1 means it is unknown and shows as 0:00, like the position.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the one-second poll in progressUpdater only while audio is playing.
                if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            else
                {
                seekBar.setProgress(0);
                }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                    // Only user drags seek; setProgress calls from the poll or broadcasts report
                    // fromUser as false. The label follows the drag even when the playlist is not
                    // active, but the player seeks only when it is.
                    if(fromUser && audioService != null)
                        {
                        if(isCurrentPlaylistActive()) audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
            }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        hideTitleBlink();

        // Redrawing the rows clears any playing-state marks after playback leaves this playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if(adapter != null)
            {
            adapter.notifyDataSetChanged();
            }
        }

    /**
     * Sets this activity's playlist as the manager's current playlist, then starts the SAVE action
     * for the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist()
        {
        Intent managerIntent = new Intent("com.obvavik.shelat.Audio98723.PlaylistManager.action.SAVE", null, this, Audio98723_PlaylistManager.class);
        managerIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98723_playlist.json");
        Audio98723_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
        }

    private void updateModeIcons()
        {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
        }

    /**
     * Stopping the blinker can leave the label hidden mid-cycle, so it is made visible again.
     */
    private void hideTitleBlink()
        {
        if(blinker == null || currentTimeView == null) return;

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
        }

    @Override
    public void onItemClick(int position)
        {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio98723");
        }

    /**
     * Builds a row's menu: the header is the track title, or a generic title when the item is
     * null. Track info is added only for a non-null item, the ringtone entry only when the device
     * has telephony, and the others according to their flags; the row position goes in as the item
     * id.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
        {
        if(playlist == null) return;
        if(!playlist.isValidIndex(position)) return;

        AudioItem trackItem = playlist.getItem(position);

        if(trackItem != null)
            {
            menu.setHeaderTitle(trackItem.title);
            menu.add(CONTEXTMENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
        else
            {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

        if(ringtoneEnabled && hasTelephony())
            {
            menu.add(CONTEXTMENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

        if(notificationEnabled)
            {
            menu.add(CONTEXTMENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

        if(alarmEnabled)
            {
            menu.add(CONTEXTMENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

        if(shareEnabled)
            {
            menu.add(CONTEXTMENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }

    @Override
    protected String getActivityTitleForAnalytics()
        {
        return getString(R.string.Audio98723_activity_title);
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
        // Answered by the static parentChecker shared by all instances.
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
        // Back from the system write-settings screen: the stored request continues only if writing
        // is now allowed and both pending values are set; otherwise the pending pair is dropped.
        if(requestCode == REQUEST_WRITE_SETTINGS)
            {
            if(canWriteSettings())
                {
                if(pendingPermissionRequest != -1 && pendingItemIndex != -1)
                    {
                    requestSoundPermission(pendingPermissionRequest, pendingItemIndex);
                    }
                }
            else
                {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
                }
            }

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
        // Dispatches by view id; play, pause and stop do nothing until the service is connected.
        if(v == null) return;

        int id = v.getId();

        if(id == R.id.play)
            {
            if(audioService != null)
                {
                // The activity's playlist becomes the service's before the play intent, whose
                // index is the playlist's current one, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio98723");
                }
            }
        else if(id == R.id.pause)
            {
            if(audioService != null)
                {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
        else if(id == R.id.stop)
            {
            if(audioService != null)
                {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        else if(id == R.id.prev)
            {
            // When this playlist is playing, the service moves to the previous track; otherwise
            // only the local index moves and the list is redrawn to show it.
            if(isCurrentPlaylistActive())
                {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
            else if(playlist != null)
                {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                    {
                    adapter.notifyDataSetChanged();
                    }
                }
            else
                {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        else if(id == R.id.next)
            {
            // Same split as previous: service action when active, local advance with the MANUAL
            // reason otherwise.
            if(isCurrentPlaylistActive())
                {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
            else if(playlist != null)
                {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                    {
                    adapter.notifyDataSetChanged();
                    }
                }
            else
                {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        else if(id == R.id.indicator_shuffle)
            {
            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, which may come
            // from preferences before any playlist exists.
            if(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
            else
                {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
        else if(id == R.id.indicator_repeat)
            {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch(getEffectiveRepeatMode())
                {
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

    /**
     * Rows put their position in the item id; an id of -1 means the item did not come from a row
     * menu and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        int position = item.getItemId();

        if(position == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Only records the item and shows the progress dialog; onPrepareDialog then starts the
        // fetch for contextItem.
        if(groupId == CONTEXTMENU_TRACK_INFO)
            {
            if(playlist != null)
                {
                AudioItem trackInfoItem = playlist.getItem(position);

                if(trackInfoItem != null)
                    {
                    contextItem = trackInfoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

            return true;
            }

        switch(groupId)
            {
            case CONTEXTMENU_RINGTONE:
                if(ringtoneEnabled)
                    {
                    // Without write-settings access the user first visits the system screen;
                    // otherwise the request goes straight to the storage-permission step.
                    if(canWriteSettings()) requestSoundPermission(PERMISSION_REQUEST_RINGTONE, position);
                    else requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
                    }
                break;

            case CONTEXTMENU_NOTIFICATION_SOUND:
                if(notificationEnabled)
                    {
                    if(canWriteSettings()) requestSoundPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    else requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                break;

            case CONTEXTMENU_ALARM:
                if(alarmEnabled)
                    {
                    if(canWriteSettings()) requestSoundPermission(PERMISSION_REQUEST_ALARM, position);
                    else requestWriteSettings(PERMISSION_REQUEST_ALARM, position);
                    }
                break;

            case CONTEXTMENU_SHARE:
                if(shareEnabled)
                    {
                    Intent shareIntent = null;

                    if(playlist != null)
                        {
                        AudioItem trackItem = playlist.getItem(position);

                        if(trackItem != null)
                            {
                            String describedText = describeItem(trackItem);

                            // Falls back to the listening text built from the app name when the
                            // description is empty.
                            if(describedText.length() == 0)
                                {
                                describedText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, describedText);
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

                    if(shareIntent != null) startActivity(shareIntent);
                    }
                break;

            // Builds a deferred play intent with the track index, playlist id, manager prefix,
            // title and a reload intent, wraps it in a PendingIntent and hands it to the cache
            // service with the download request, either by direct call or as extras when the
            // service is not bound.
            case CONTEXTMENU_DOWNLOAD_AND_PLAY:
                if(playlist != null)
                    {
                    AudioItem cacheItem = playlist.getItem(position);

                    // streams can not be downloaded
                    if(cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream())
                        {
                        // Each PendingIntent gets a distinct request code from IdGenerator; the
                        // system treats PendingIntents with the same code and an equal intent as
                        // one, so reusing a code would replace an earlier pending play request.
                        int requestID = IdGenerator.next();
                        String trackTitle = cacheItem.title;

                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                        if(playlist != null)
                            {
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                            }

                        // The action prefix and the load intent tie the play request to this
                        // activity's playlist manager.
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio98723_PlaylistManager.getActionPrefix());

                        if(trackTitle != null && !trackTitle.isEmpty()) playIntent.putExtra("com.obvavik.shelat.extra.TITLE", trackTitle);

                        // lets the service reload this playlist when the download finishes
                        Intent loadIntent = Audio98723_PlaylistManager.buildLoadIntent(this, "Audio98723_playlist.json");
                        // The reload PendingIntent also gets its own request code so it is not
                        // merged with the play PendingIntent.
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playLater = PendingIntent.getService(this, requestID, playIntent, 0);

                        if(playLater != null)
                            {
                            if(cacheService != null)
                                {
                                // The bound service gets the URI, two flags and the play
                                // PendingIntent directly; the intent path below carries the same
                                // request with AUTOPLAY set to true.
                                cacheService.download(cacheItem.uri, false, true, playLater);
                                }
                            else
                                {
                                Intent serviceIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", cacheItem.uri);
                                serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playLater);
                                startService(serviceIntent);
                                }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio98723");
                            }
                        else
                            {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                break;

            case CONTEXTMENU_DOWNLOAD:
                if(playlist != null)
                    {
                    AudioItem cacheItem = playlist.getItem(position);

                    // Only remote items that are not live streams are downloaded; anything else is
                    // silently ignored.
                    if(cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream())
                        {
                        if(cacheService == null)
                            {
                            Intent serviceIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", cacheItem.uri);
                            serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            }
                        else
                            {
                            cacheService.download(cacheItem.uri);
                            }
                        }
                    }
                break;

            case CONTEXTMENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; there is no intent fallback here.
                if(playlist != null && cacheService != null)
                    {
                    AudioItem cacheItem = playlist.getItem(position);

                    if(cacheItem != null)
                        {
                        cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                break;

            case CONTEXTMENU_PLAY:
            case CONTEXTMENU_PLAY_DOWNLOADED:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio98723");
                break;

            case CONTEXTMENU_PAUSE:
                // Pause and stop act only on the row that is the current track of the playing
                // playlist; other rows do nothing.
                if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                break;

            case CONTEXTMENU_STOP:
                if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                break;

            case CONTEXTMENU_RESET_POSITION:
                // For the current playing track the player also seeks to 0; with a cache service,
                // the stored progress for the row's URI is set to 0 either way, and the list is
                // redrawn only if something changed.
                if(audioService != null && playlist != null)
                    {
                    boolean changed = false;

                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if(cacheService != null)
                            {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            }

                        changed = true;
                        }
                    else if(cacheService != null)
                        {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                        }

                    if(changed)
                        {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                            {
                            adapter.notifyDataSetChanged();
                            }
                        }
                    }
                break;

            case CONTEXTMENU_DELETE_DOWNLOAD:
                // Deletion goes to the bound service when present, otherwise to an intent with the
                // DELETE action.
                if(playlist != null)
                    {
                    AudioItem cacheItem = playlist.getItem(position);

                    if(cacheItem != null)
                        {
                        if(cacheService == null)
                            {
                            Intent serviceIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", cacheItem.uri);
                            startService(serviceIntent);
                            }
                        else
                            {
                            cacheService.deleteDownload(cacheItem.uri);
                            }
                        }
                    }
                break;

            default:
                return super.onContextItemSelected(item);
            }

        return true;
        }

    /**
     * Inflates the controls, wires the listeners, sets up the list, restores saved state, then
     * obtains the playlist: built directly from the resource arrays, or requested from the manager
     * when expandable. If the manager is already loading or expanding, the activity waits for its
     * broadcast instead of sending another request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio98723_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
            {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id set in the inflated layout instead of replacing it with an
            // id from the stub.
            stub.setInflatedId(View.NO_ID);

            if(stub.inflate() == null)
                {
                // if the view stub could not be inflated, just hide it
                stub.setVisibility(View.GONE);
                }
            }

        if(playButton == null)
            {
            playButton = (ImageButton)findViewById(R.id.play);
            }

        if(playButton != null)
            {
            playButton.setOnClickListener(this);
            }

        if(pauseButton == null)
            {
            pauseButton = (ImageButton)findViewById(R.id.pause);
            }

        if(pauseButton != null)
            {
            pauseButton.setOnClickListener(this);
            }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            {
            prevButton.setOnClickListener(this);
            }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            {
            nextButton.setOnClickListener(this);
            }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
            {
            shuffleIndicator.setOnClickListener(this);
            }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
            {
            repeatIndicator.setOnClickListener(this);
            }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the list, so RecyclerView can skip a full layout pass on
        // updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1)
            {
            appNameResId = AppUtils.getAppNameResId(this);
            }

        boolean restoringTrackInfo;

        if(savedInstanceState != null)
            {
            // Restores the pending permission request, so a permission result that arrives after
            // recreation still knows the item.
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            contextItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved contextItem means a track info fetch was under way; counting it as restoring
            // makes the load below use a zero maximum age.
            if(contextItem != null) restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Shows the restored title before the service connects.
            if(statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
        else
            {
            restoringTrackInfo = false;
            }

        Intent startIntent = getIntent();

        if(startIntent != null)
            {
            // The AutoPlayTrack extra is read only on a fresh launch; after recreation it is
            // ignored so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startIntent.getBooleanExtra("fromNotification", false);
            }

        autoPlayPending = false;

        // While the manager is still busy, its broadcast will deliver the playlist, so no new load
        // or expansion starts.
        if(!Audio98723_PlaylistManager.isLoadingOrExpanding(this))
            {
            // Checks whether the resource arrays describe an expandable playlist, which decides
            // the path below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio98723_track_types, R.array.Audio98723_track_files);

            if(playlistExpandable)
                {
                needRefreshAction = true;

                // while track info is being shown or fetched the saved playlist never expires,
                // otherwise it expires after one day
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                }
            else
                {
                // Non-expandable lists are built directly from the four resource arrays with the
                // effective modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio98723/playlist_67";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio98723_track_files, R.array.Audio98723_track_titles, R.array.Audio98723_track_descriptions, R.array.Audio98723_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
                }
            }
        else
            {
            if(savedInstanceState == null)
                {
                // Only a fresh launch needs the flags computed here; after recreation they come
                // from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio98723_track_types, R.array.Audio98723_track_files);
                }

            // if the manager is expanding right now, show the progress item
            if(Audio98723_PlaylistManager.isExpanding(this)) showRefreshItem();
            }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
            {
            displayRotation = display.getRotation();
            }

        // -1 means no toolbar color, so the tints come from the toolbar theme if there is one.
        applyToolbarColor(-1);
        }

    /**
     * Called once per id until removeDialog discards that dialog; the inflated track info view is
     * kept in trackInfoView for onPrepareDialog and for saving its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id)
        {
        Dialog dialog;

        switch(id)
            {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                                {
                                // Clearing the flag on OK or cancel stops the dialog being
                                // refilled and saved as showing.
                                showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                                {
                                showingTrackInfo = false;
                                }
                            })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running info task and removes the
                // dialog, but only when a task was started.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                        {
                        if(pendingTask != null)
                            {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            contextItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar as an action with its own icon; otherwise it is removed
        // from the menu.
        if(shareAsAction)
            {
            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null)
                {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        else
            {
            menu.removeItem(R.id.share);
            }

        // The refresh entry is kept only for expandable playlists, and a spinner requested before
        // the menu existed is applied now.
        if(needRefreshAction)
            {
            refreshItem = menu.findItem(R.id.refresh);

            if(progressPending) showRefreshItem();
            }
        else
            {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(inflater, menu, true);
        }

    @Override
    public void onDelayedAdLoad()
        {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        }

    @Override
    public void onDestroy()
        {
        // Stops the blinker and cancels any info task so neither runs against the destroyed
        // activity.
        blinker.stop();
        if(pendingTask != null)
            {
            pendingTask.cancel(true);
            pendingTask = null;
            }

        contextItem = null;
        audioService = null;

        super.onDestroy();
        }

    /**
     * Handles the toolbar and overflow entries; the shuffle entries change the mode but return
     * false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean handled;

        switch(item.getItemId())
            {
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced, so restoreListPosition
                // can return to it after expansion.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio98723");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries act only with a playlist; without one they fall through to
                // the superclass.
                if(playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                    }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                    }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                    }
                handled = false;
                break;

            case R.id.share:
                {
                String listeningText = "";

                // Prefers the service's now-playing text and the current item's URL; otherwise
                // describes the playlist's current item; with neither, it falls back to the app
                // name.
                if(audioService != null && audioService.hasTrack())
                    {
                    String title = audioService.getNowPlayingText();

                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        {
                        listeningText = getString(R.string.listening_to, title);
                        }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null && currentItem.hasUrl())
                        {
                        // A space separates the title text from the URL only when there is title
                        // text.
                        if(listeningText.length() > 0) listeningText += " ";
                        listeningText += currentItem.uri;
                        }
                    }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                    {
                    listeningText = describeItem(playlist.getCurrentItem());
                    }

                if(listeningText.length() == 0)
                    {
                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                    }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;
                }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if(audioService != null)
                    {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                handled = true;
                break;

            default:
                handled = false;
                break;
            }

        return handled || super.onOptionsItemSelected(item);
        }

    @Override
    public void onPause()
        {
        super.onPause();

        // Saves the scroll position and current track each time the activity leaves the
        // foreground.
        saveListPosition();
        retainingConfig = false;
        }

    // shows or hides one heading/line/text group of the track info dialog, returns true when the text is shown
    private static boolean showTrackInfoSection(View heading, View line, TextView text, String value)
        {
        // A null or empty value hides the heading, divider and text; the return value is true only
        // when the text view exists and was filled.
        if(value != null && value.length() > 0)
            {
            if(heading != null) heading.setVisibility(View.VISIBLE);
            if(line != null) line.setVisibility(View.VISIBLE);

            if(text != null)
                {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                return true;
                }
            }
        else
            {
            if(heading != null) heading.setVisibility(View.GONE);
            if(line != null) line.setVisibility(View.GONE);
            if(text != null) text.setVisibility(View.GONE);
            }

        return false;
        }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        // Runs before every show of a managed dialog. For track info it fills the view from the
        // fields; for the progress dialog it starts the background task for contextItem.
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO)
            {
            // After recreation, the system shows the dialog again and this refills it from the
            // restored fields.
            if(showingTrackInfo && trackInfoView != null)
                {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if(titleText != null)
                    {
                    // Empty or null titles show the no-title text instead of a blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                showTrackInfoSection(trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        (TextView)trackInfoView.findViewById(R.id.artist_text),
                        trackInfoArtist);

                showTrackInfoSection(trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        (TextView)trackInfoView.findViewById(R.id.album_text),
                        trackInfoAlbum);

                showTrackInfoSection(trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        (TextView)trackInfoView.findViewById(R.id.year_text),
                        trackInfoYear);

                showTrackInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text),
                        trackInfoShoutcast);

                if(showTrackInfoSection(trackInfoView.findViewById(R.id.description_heading),
                        trackInfoView.findViewById(R.id.description_line),
                        (TextView)trackInfoView.findViewById(R.id.description_text),
                        trackInfoDescription))
                    {
                    // restore the scroll position of the description
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if(scrollView != null)
                        {
                        // Posted so the scroll is applied after the dialog has laid out its
                        // content; scrolling earlier would have no content height to move within.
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
        else if(id == DIALOG_GETTING_TRACK_INFO)
            {
            // Copied into a final local so the listeners below keep the item even after
            // contextItem is cleared.
            final AudioItem trackItem = contextItem;

            if(trackItem != null)
                {
                if(trackItem.type.isLiveStream())
                    {
                    // A stream whose status page failed before skips the fetch and shows a dialog
                    // with only the title and description.
                    if(hasNewHtml(trackItem.uri))
                        {
                        contextItem = trackItem;

                        Downloader.DownloadListener streamListener = new Downloader.DownloadListener()
                            {
                            @Override
                            public void onDownloaded(TrackInfo2 result)
                                {
                                showTrackInfo(trackItem, result);
                                }

                            @Override
                            public void onError(String url, int code)
                                {
                                // Only NO_STATUS_PAGE and BAD_HTML record the URL in lastHtml, so
                                // later requests for that stream skip the fetch.
                                if(code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML)
                                    {
                                    lastHtml = url;
                                    }
                                }
                            };

                        StreamInfoTask2 task = new StreamInfoTask2(streamListener);
                        pendingTask = task;
                        // The task is stored in pendingTask so cancelling the progress dialog or
                        // destroying the activity can cancel it.
                        task.execute(new String[]{trackItem.uri});
                        return;
                        }

                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                    }

                contextItem = trackItem;

                TrackInfoCallback tagListener = new TrackInfoCallback()
                    {
                    @Override
                    public void onTrackInfo(TrackInfo result)
                        {
                        pendingTask = null;
                        contextItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // A null result, when no tags could be read, falls back to the playlist
                        // item's own tags. The description always comes from the playlist item.
                        trackInfoTitle = result != null ? result.title : trackItem.title;
                        trackInfoArtist = result != null ? result.artist : trackItem.artist;
                        trackInfoAlbum = result != null ? result.album : trackItem.album;
                        trackInfoYear = result != null ? result.year : trackItem.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                // Asset tracks are read through a file descriptor from the APK's assets; other
                // tracks go to StreamInfoTask by URI.
                if(trackItem.isAsset())
                    {
                    AssetInfoTask task = new AssetInfoTask(tagListener);
                    pendingTask = task;

                    try
                        {
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and file "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3" alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        // openFd throws IOException for a missing asset, and also for an asset
                        // stored compressed, which has no plain file descriptor.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                        }
                    catch(IOException e)
                        {
                        e.printStackTrace();

                        pendingTask = null;
                        contextItem = null;

                        // On failure the dialog still opens, showing just the item title and
                        // description.
                        if(handler != null) handler.post(
                                new Runnable()
                                    {
                                    @Override
                                    public void run()
                                        {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        populateStreamInfo(trackItem, TrackInfo2.empty());
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                        return;
                        }
                    }

                StreamInfoTask task = new StreamInfoTask(tagListener);
                pendingTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
                }

            // Without a context item, for instance after a recreation that saved none, the
            // progress dialog is removed and a toast reports the failure.
            if(handler != null) handler.post(
                    new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio98723.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
            }
        }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        // Checks the shuffle and repeat submenu entries that match the effective modes each time
        // the menu is shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if(item != null)
            {
            SubMenu shuffleMenu = item.getSubMenu();

            if(shuffleMenu != null)
                {
                int currentId;

                if(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) currentId = R.id.shuffle_mode_off;
                else currentId = R.id.shuffle_mode_on;

                MenuItem currentItem = shuffleMenu.findItem(currentId);

                if(currentItem != null) currentItem.setChecked(true);
                }
            }

        item = menu.findItem(R.id.repeat_mode);

        if(item != null)
            {
            SubMenu repeatMenu = item.getSubMenu();

            if(repeatMenu != null)
                {
                Playlist.RepeatMode currentMode = getEffectiveRepeatMode();
                // OFF is the default choice, so any mode other than ONE_TRACK or ALL_TRACKS checks
                // the off entry.
                int currentId = R.id.repeat_mode_off;

                switch(currentMode)
                    {
                    case ONE_TRACK:
                        currentId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        currentId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                    }

                MenuItem currentItem = repeatMenu.findItem(currentId);

                if(currentItem != null) currentItem.setChecked(true);
                }
            }

        return super.onPrepareOptionsMenu(menu);
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        // Maps the request code back to a sound type and uses the stored item index; a denied or
        // empty result sets nothing.
        switch(requestCode)
            {
            case PERMISSION_REQUEST_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setItemAsSound(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                    }
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setItemAsSound(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                    }
                break;

            case PERMISSION_REQUEST_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setItemAsSound(pendingItemIndex, RINGTONE_TYPE_ALARM);
                    }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        // The pending pair is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
        }

    @Override
    protected void onRestart()
        {
        // Coming back from stopped: for expandable playlists, a manager status of EXPANDED starts
        // a new expansion and SAVED reloads the file with a one-day maximum age; any other status
        // does nothing.
        super.onRestart();

        if(playlistExpandable)
            {
            AdManager.refresh();

            PlaylistStatus status = Audio98723_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED)
                {
                expandPlaylist();
                return;
                }

            if(status == PlaylistStatus.SAVED)
                {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
        {
        super.onRestoreInstanceState(savedState);
        }

    @Override
    public void onResume()
        {
        super.onResume();
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        // Records that a configuration change is in progress; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    @Override
    public void onSaveInstanceState(Bundle outState)
        {
        // Saves everything onCreate reads back: the pending permission pair, the item being
        // fetched, the track info fields and dialog flag, menu flags and the title.
        super.onSaveInstanceState(outState);
        outState.putInt("PendingItemIndex", pendingItemIndex);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);

        if(contextItem != null)
            {
            outState.putParcelable("GettingTrackInfo", contextItem);
            }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last known value is saved.
        if(showingTrackInfo && trackInfoView != null)
            {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        }

    @Override
    public void onStart()
        {
        // Binds both services at most once per start; bindRequested stops a second bind while the
        // first connection is still pending.
        super.onStart();

        // Reads the player type preference each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !bindRequested)
            {
            bindRequested = true;

            Intent playIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same flags, and onStop unbinds both connections
            // together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }

        if(audioReceiver == null)
            {
            // Player broadcasts are received only while the activity is started, which is also
            // when the service binding is held.
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                {
                broadcastManager.registerReceiver(audioReceiver, filter);
                }
            }

        // register a receiver for the ringtone broadcasts
        if(ringtoneReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
                }
            }

        // register for playlist manager broadcasts
        if(playlistReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
                }
            }

        // Resets or refreshes the controls right away; if the service is not connected yet,
        // onServiceConnected calls this again.
        refreshControls();
        }

    @Override
    public void onStop()
        {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if(playlistExpandable && !Audio98723_PlaylistManager.isSavingOrExpanding(this))
            {
            savePlaylist();
            }

        if(cacheTask != null)
            {
            cacheTask.cancel(true);
            cacheTask = null;
            }

        // Both connections are unbound together because onStart binds both under the same flags;
        // the flags are reset so the next onStart binds again.
        if(serviceBound || bindRequested)
            {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
            }

        if(audioReceiver != null)
            {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
            }

        if(ringtoneReceiver != null)
            {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
            }

        if(playlistReceiver != null)
            {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            }

        // Dropping the cached views makes the next lookup find them again after restart.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
        }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int actionBarColor)
        {
        // -1 means no toolbar color; the controls layout background then stays as it is, while the
        // tints are still recomputed.
        if(toolbarColor != -1)
            {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if(controlsLayout != null) controlsLayout.setBackgroundColor(this.toolbarColor);
            }

        applyToolbarColor(actionBarColor);
        }

    @Override
    protected void onUserLeaveHint()
        {
        }

    @Override
    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            // results of setting a sound are not reported here
            }
        }

    /**
     * Turns playlist manager broadcasts into activity state: a loaded or expanded playlist
     * replaces the activity's, keeps the user's modes and is synced to the service; not loaded
     * starts an expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if("com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or matches the one being replaced, in which case the new playlist is also pushed
                // to the service below.
                boolean wasPlayingSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist savedPlaylist = Audio98723_PlaylistManager.getCurrentPlaylist();

                if(savedPlaylist != null)
                    {
                    playlist = savedPlaylist;
                    // The effective modes override whatever modes the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    // Saves the loaded playlist back with the modes applied above.
                    savePlaylist();

                    if(wasPlayingSamePlaylist)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        }

                    // Runs after the service has the new list, so the active-playlist check sees
                    // it.
                    refreshControls();

                    if(audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                        startTitleBlink();
                        }
                    }
                return;
                }

            if("com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                // Nothing saved or usable, so the playlist is built again by expansion.
                expandPlaylist();
                return;
                }

            if("com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                boolean wasPlayingSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist savedPlaylist = Audio98723_PlaylistManager.getCurrentPlaylist();

                if(savedPlaylist != null)
                    {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if(wasPlayingSamePlaylist)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        }
                    }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshItem();
                return;
                }

            // Only the ERROR action passes this test; SAVED needs no handling.
            if(!"com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio98723.PlaylistManager.broadcast.ERROR".equals(action))
                {
                String code = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");

                if(code != null)
                    {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(code);

                    switch(status)
                        {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            }
        }

    /**
     * Updates the controls from player broadcasts, but only while this activity's playlist is the
     * service's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            // ignore player broadcasts when this activity's playlist is not the one playing
            if(!isCurrentPlaylistActive()) return;

            if("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
                {
                String stateString = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state string, since a null name or an
                // unlisted one has no constant.
                switch(AudioService.PlaybackState.valueOf(stateString))
                    {
                    case Preparing:
                        if(audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        hideTitleBlink();

                        if(seekBar != null) seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideTitleBlink();

                        // After a stop, a title other than the no-track text is cleared to an
                        // empty line.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                            setTrackTitle("");
                            }
                        break;

                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                    }

                // Every state change redraws the rows so their playing marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                    {
                    adapter.notifyDataSetChanged();
                    }
                return;
                }

            if("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action))
                {
                // The seek bar is null between onStop and the next lookup, so position updates are
                // dropped then.
                if(seekBar != null)
                    {
                    int seekPos = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                    }
                return;
                }

            if("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                String title = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows the no-track text; a text arriving while stopped
                // clears a title that was still shown.
                if(title == null || title.length() == 0)
                    {
                    title = getString(R.string.no_track);
                    }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                    // stopped after a title was shown, clear it
                    title = "";
                    }

                setTrackTitle(title);
                return;
                }

            // Only ERROR passes this test; TRACK_CHANGED is ignored here, and the error text is
            // shown in the title line.
            if(!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.shelat.broadcast.ERROR".equals(action))
                {
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");

                if(errorMessage != null)
                    {
                    setTrackTitle(errorMessage);
                    }
                }
            }
        }

    /**
     * Brings the cache service's records for each playlist item in line with the files on disk and
     * the player's state, off the UI thread. doInBackground reads activity, so it must be set
     * before execute; the adapter is redrawn afterwards if anything changed.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object>
        {
        Audio98723 activity;

        @Override
        protected Object doInBackground(Object... params)
            {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if(currentPlaylist != null && activity.cacheService != null)
                {
                // Pinned and downloaded entries count as present only when NetworkState.isWifi()
                // is true and the file exists; QUEUED downloads start only when
                // NetworkState.isOnline() is true.
                boolean storageReady = NetworkState.isWifi();
                boolean connected = NetworkState.isOnline();

                if(activity.audioService != null)
                    {
                    boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared with AudioItem.empty()
                    // rather than the playing item.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each item, so cancelling in onStop stops it
                    // between items.
                    for(int i = 0; i < count && !isCancelled(); i++)
                        {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item == null) continue;

                        String path = item.uri;
                        boolean playlistCurrent = item.isSameTrack(currentItem);

                        if(activity.cacheService.hasItem(path))
                            {
                            CacheItem cacheItem = activity.cacheService.getItem(path);

                            if(cacheItem.pinned)
                                {
                                // the flag is only valid while the file is still there
                                if(!(storageReady && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                    // A pinned entry whose file check fails is marked not
                                    // downloaded.
                                    activity.cacheService.setDownloaded(path, false);
                                    changed = true;
                                    }
                                }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                // A DOWNLOADED entry is confirmed as downloaded when its file
                                // passes the check, otherwise reset to NONE; either way the list
                                // counts as changed.
                                if(storageReady && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                    activity.cacheService.setDownloaded(path, true);
                                    }
                                else
                                    {
                                    activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }

                                changed = true;
                                }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // Queued items are downloaded only when online, and only if remote and
                            // not live streams.
                            if(connected && itemState == CacheItem.CacheState.QUEUED)
                                {
                                if(item.isRemote() && !item.type.isLiveStream()) activity.cacheService.download(item.uri);
                                }
                            else if((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!playlistActive || !playlistCurrent))
                                {
                                // A PLAYING or STREAMING mark left on an item that is no longer
                                // the current track of the active playlist is reset to STOPPED.
                                activity.cacheService.setState(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                                }
                            }

                        // The current track of the active playlist gets STREAMING, PLAYING or
                        // PAUSED from the player.
                        if(playlistActive && playlistCurrent)
                            {
                            CacheItem.CacheState playState;

                            if(activity.audioService.isPlaying())
                                {
                                if(activity.audioService.isStreaming()) playState = CacheItem.CacheState.STREAMING;
                                else playState = CacheItem.CacheState.PLAYING;
                                }
                            else
                                {
                                // Neither playing nor paused, such as stopped or preparing, leaves
                                // the stored state unchanged.
                                if(!activity.audioService.isPaused()) continue;

                                playState = CacheItem.CacheState.PAUSED;
                                }

                            activity.cacheService.setState(path, playState);
                            changed = true;
                            }
                        }
                    }
                else
                    {
                    // Without a connected player only the file checks run; play states are left
                    // alone.
                    int count = activity.playlist.size();

                    for(int i = 0; i < count && !isCancelled(); i++)
                        {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item == null) continue;

                        String path = item.uri;

                        if(activity.cacheService.hasItem(path))
                            {
                            CacheItem cacheItem = activity.cacheService.getItem(path);

                            if(cacheItem.pinned)
                                {
                                // A pinned entry whose file is still present needs no change.
                                if(storageReady && activity.isCachedFilePresent(cacheItem.fileName)) continue;

                                activity.cacheService.setDownloaded(path, false);
                                }
                            else
                                {
                                // Entries that are neither pinned nor DOWNLOADED are skipped
                                // without counting as a change.
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                                if(storageReady && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                    activity.cacheService.setDownloaded(path, true);
                                    }
                                else
                                    {
                                    activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                }

                            changed = true;
                            }
                        }
                    }
                }

            return changed;
            }

        @Override
        protected void onCancelled()
            {
            }

        @Override
        protected void onPostExecute(Object result)
            {
            // doInBackground returns an autoboxed boolean, so the cast and unboxing hold.
            Boolean changed = (Boolean)result;

            // Skipped after cancellation; the adapter is redrawn only when a record changed.
            if(!isCancelled() && changed && activity.recyclerView != null)
                {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if(adapter != null)
                    {
                    adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
