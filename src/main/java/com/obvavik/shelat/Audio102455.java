/*
 * Shows an audio playlist in a list with player controls, and drives a bound playback service and
 * a bound cache service from it. The playlist is either built here from resource arrays or
 * obtained from Audio102455_PlaylistManager, which loads, expands and saves it and answers with
 * local broadcasts; each list received is reconciled with the list the playback service already
 * holds. Player broadcasts and the service connection keep the seek bar, times, title and
 * play/pause buttons current. Buttons, the options menu and the per-item context menu send intents
 * or calls to the services. Shuffle and repeat modes persist in shared preferences, and setting a
 * ringtone passes through write-settings and storage permission steps; onStart binds and
 * registers, onStop saves, unbinds and unregisters.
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
import android.graphics.drawable.Drawable;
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
import com.obvavik.shelat.Playlist.AdvanceReason;
import com.obvavik.shelat.Playlist.PlaylistBuilder;
import com.obvavik.shelat.Playlist.PlaylistSource;
import com.obvavik.shelat.Playlist.RepeatMode;
import com.obvavik.shelat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and also the adapter's item-click and
 * context-menu listener; refreshAdapter passes it in all three roles when it creates the
 * PlaylistAdapter, so row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio102455 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Allow/disallow reachable parents for this activity.
    private static boolean sParentEnabled = true;

    // Checks if parents are reachable and caches the results.
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Builds the event name at run time by lowercasing the activity type and appending a suffix,
     * which gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // Manage broadcasts for state changes.
    private LocalBroadcastManager mBroadcastManager;
    // RecyclerView displays playlist items
    protected RecyclerView mRecyclerView;
    // LayoutManager for the RecyclerView; we need a reference here for swapping adapters.
    protected LinearLayoutManager mLayoutManager;
    // String describing the current player status.
    private String mStatusText;
    // References to views in the player controls.
    private TextView mTitleView;
    /**
     * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons swaps
     * them and looks them up again if onCreate could not find them.
     */
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * Looked up again on every updateSeekBar call and set to null in onStop, so handlers that run
     * after the screen stops skip seek updates; its maximum is the track duration reported by the
     * player service.
     */
    private SeekBar mSeekBar;
    /**
     * Fetched on first use and written only through setCurrentTimeText and setTotalTimeText.
     */
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    // Reference to the refresh menu item
    private MenuItem mRefreshMenuItem;
    // If true immediately start the progress animation after the action is created.
    private boolean mProgressWhenReady;
    // Flag indicates if we're expecting playlist items to be loaded. If true we'll display
    // the refresh menu item.
    private boolean mNeedRefreshAction;
    // Flag indicating this playlist is auto-expanding. If true, we use PlaylistManager
    // to load and save the playlist. If false, we assume the items hard
    // coded into the app are good enough.
    private boolean mPlaylistExpandable;

    // Info about selected track
    AudioItem mPendingItem;
    /**
     * The info lookup in flight for the track info dialog; showTrackInfo clears it when a result
     * arrives, and onDestroy or cancelling the progress dialog cancels it.
     */
    TrackInfoTask mInfoTask;
    /**
     * URL whose stream status page last failed with no status page or bad HTML; isNewHtml returns
     * false for it, so onPrepareDialog shows the info dialog for that URL without another server
     * query. Volatile because the download error callback writes it; it also survives recreation
     * through the saved state.
     */
    volatile String mLastBadHtml;

    // Manage broadcasts intents
    private AudioServiceReceiver mAudioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered;
     * registerBroadcastReceiver tests for null to avoid a second registration and
     * unregisterBroadcastReceiver resets it.
     */
    private PlaylistManagerReceiver mPlaylistReceiver;
    private SetRingtoneReceiver mRingtoneReceiver;

    /**
     * Assigned from the binder in onServiceConnected and set to null in onDestroy; while it is
     * null most controls do nothing or only change the local playlist.
     */
    private AudioService mPlayerService;
    /**
     * Assigned when the cache service connects; where it is null, the download, queue and delete
     * actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService mCacheService;

    // Flag when player or cache service are connected.
    private boolean mServiceBound = false;
    /**
     * Set when the cache service connects and cleared on its disconnect and in onStop.
     */
    private boolean mCacheBound;

    // Flag when an external activity is controlling this activity
    private boolean mAutoPlayFirst;
    /**
     * Track index requested through the "AutoPlayTrack" extra on a fresh launch, or -1 for none.
     * Whichever of refreshAdapter and onServiceConnected first has both a playlist and a service
     * consumes it and resets it to -1, so it is acted on at most once.
     */
    private int mAutoPlayTrack = -1;
    /**
     * Set true when the activity hands back a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean mRetainingInstance;

    // Task cleared when the cache service disconnects
    MetadataTask mSetupTask;

    // A reference to the playlist
    private Playlist mPlaylist;

    // Fallback art resource, used to name the stream when there is nothing else to share.
    int appNameResId = -1;

    // Constant indicating the purpose of a permission request.
    private int mRequestCode = -1;
    // Playlist position of the item we will set as ringtone after permission granted.
    private int mRingtoneType = -1;
    // Player type read from the podcast preferences.
    private PlayerType mPlayerType = PlayerType.STREAM;
    // Values for text fields in track info dialog views.
    private View infoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the
     * dialog's scroll view, onPrepareDialog restores it with a posted scrollTo, and showTrackInfo
     * resets it to 0 for a new track.
     */
    int mInfoScrollY;
    /**
     * Text for the track info dialog sections; onPrepareDialog hides a section's heading, divider
     * and text when its value is null or empty, and all of them are saved and restored across
     * recreation.
     */
    String mInfoTitle;
    String mInfoAlbum;
    String mInfoArtist;
    String mInfoYear;
    String mInfoShoutcast;
    String mInfoDescription;
    // Flag showing track info dialog
    boolean mShowingTrackInfo;
    // Toast object is used for messages.
    private Toast mToast = null;

    // Color values
    private int mToolbarColor;
    /**
     * Starting colors used until applyThemeColors runs at the end of onCreate; if no accent is
     * passed and the toolbar theme attribute does not resolve, the accent keeps this starting
     * value.
     */
    private int mAccentColor = -536870913;
    private int mTintColor = -536870913;

    // Flag indicates a bind to the player service is in progress.
    private boolean mBindRequested = false;

    // Flags that indicate which menu items are enabled.
    private boolean mRingtoneMenuEnabled = true;
    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the item
     * context menu is built and when one of its items is handled; mShareIconEnabled decides
     * whether the share action stays in the options menu with an icon or is removed.
     */
    private boolean mNotificationMenuEnabled = true;
    private boolean mAlarmMenuEnabled = true;
    private boolean mShareMenuEnabled = true;
    private boolean mShareIconEnabled = true;

    // Flag indicating blinking On (true) or Off (false)
    private boolean mBlinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the info lookup callbacks use it to reach views and dialogs.
     */
    private final Handler uiHandler = new Handler();

    // Display rotation at creation.
    private int displayRotation = -1;

    // Manages blinking of the current time text while paused.
    private Blinker mBlinker = new Blinker(
        new Runnable()
        {
            @Override
            public void run()
            {
                // Each tick flips the current-time view's visibility. With mBlinkOn starting
                // false, the first tick hides the text and the next shows it; resetBlink stops the
                // ticks and forces the view visible but leaves mBlinkOn as it was, so a later
                // blink may begin on either phase.
                if (mCurrentTimeView != null)
                {
                    if (mBlinkOn)
                    {
                        mCurrentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCurrentTimeView.setVisibility(View.INVISIBLE);
                    }

                    mBlinkOn = !mBlinkOn;
                }
            }
        }
    );

    /**
     * Called from the info lookup callbacks with the item and any server data. It clears the
     * in-flight task and pending item at once, then posts the dialog work to the UI thread: drop
     * progress dialog 3, fill the info fields, and show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        mInfoTask = null;
        mPendingItem = null;

        if (uiHandler != null)
        {
            uiHandler
                .post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // removeDialog discards the progress dialog instead of merely
                            // dismissing it, so the next showDialog(3) rebuilds it and
                            // onPrepareDialog starts a fresh lookup.
                            removeDialog(3);

                            String shoutcast = "";

                            // TrackInfo2.empty() is compared by reference; callers pass it to mean
                            // there is no server data, and then only the item title is used.
                            if ((info != null) && (info != TrackInfo2.empty()))
                            {
                                String sep = System.getProperty("line.separator");

                                // With item title "Radio" and song title "Song", the dialog title
                                // becomes "Radio", two line separators, then "Song"; an empty song
                                // title leaves just "Radio".
                                if (info.getSongTitle().length() > 0)
                                {
                                    mInfoTitle = item.title + sep + sep + info.getSongTitle();
                                }
                                else
                                {
                                    mInfoTitle = item.title;
                                }

                                // Builds five lines joined by the platform line separator: online
                                // or offline (online for any nonzero status), current and unique
                                // listeners, peak listeners, maximum listeners, and bitrate.
                                shoutcast = getString(
                                    info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + sep
                                    + getString(
                                    R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + sep
                                    + getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + sep
                                    + getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + sep
                                    + getString(R.string.metadata_bitrate,
                                    info.bitrate);
                            }
                            else
                            {
                                mInfoTitle = item.title;
                            }

                            // Artist, album and year are blanked here; for items that are not live
                            // streams the TrackInfoCallback posts a second runnable after this one
                            // that fills them and rebuilds the dialog.
                            mInfoShoutcast = shoutcast;
                            mInfoArtist = "";
                            mInfoAlbum = "";
                            mInfoYear = "";
                            mInfoDescription = item.description;
                            mInfoScrollY = 0;

                            mShowingTrackInfo = true;
                            // Managed dialog: the first show calls onCreateDialog(2), and every
                            // show calls onPrepareDialog(2), which reads the fields set above.
                            showDialog(2);

                            isNewHtml(item.uri);
                        }
                    }
                );
        }
    }

    /**
     * Builds share text for an item, wrapped in the listening_to string. The title gets a
     * bracketed list of whichever of artist, album and year are non-empty; remote items append a
     * space and their URI; an item with no title contributes just its URI, and a null item an
     * empty string.
     */
    private String describeItem(AudioItem item)
    {
        String fmt = "";
        String title;
        String artist;
        String album;
        String year;
        boolean haveArtist;
        boolean haveAlbum;
        boolean haveYear;

        if (item != null)
        {
            title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                artist = item.artist;
                album = item.album;
                year = item.year;
                haveArtist = (artist != null) && (artist.length() > 0);
                haveAlbum = (album != null) && (album.length() > 0);
                haveYear = (year != null) && (year.length() > 0);

                // Example: title "Song" with artist "", album "LP" and year "1999" gives "Song
                // (LP, 1999)"; adding artist "Band" gives "Song (Band, LP, 1999)"; with none of
                // the three the title stays "Song" with no brackets.
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";

                    if (haveArtist)
                    {
                        title += artist;

                        if (haveAlbum)
                        {
                            title += ", " + album;
                        }

                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            title += album;

                            if (haveYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                if (item.isRemote())
                {
                    fmt = title;

                    // The title is non-empty on this path, so a space always separates it from the
                    // URI, giving for example "Song (LP) " followed by the item's uri.
                    if (fmt.length() > 0)
                    {
                        fmt += " ";
                    }

                    fmt += item.uri;
                }
                else
                {
                    fmt = title;
                }
            }
            else
            {
                // With no title the URI is used, and fmt stays empty when the URI is missing too.
                String url = item.uri;

                if ((url != null) && (url.length() > 0))
                {
                    fmt = item.uri;
                }
            }
        }

        // fmt is substituted into the listening_to format even when it is empty.
        return getString(R.string.listening_to, fmt);
    }

    /**
     * Records the request code (1 ringtone, 2 notification sound, 3 alarm sound) and the playlist
     * position in fields so the asynchronous permission callbacks can finish the job. When storage
     * permission is already held it sets the sound at once and clears both fields; otherwise it
     * asks, first showing a rationale dialog when the platform says one is due.
     */
    private void requestStoragePermission(int requestCode, int num)
    {
        mRequestCode = requestCode;
        mRingtoneType = num;

        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission has not been granted. Request the permissions needed.
            if (ActivityCompat
                .shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                )
            {
                // Display a dialog with rationale.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // showConfirmDialog attaches this listener to both buttons, so which
                            // tells OK from Cancel; only OK requests the permission, passing the
                            // stored code so onRequestPermissionsResult can map it back to a sound
                            // type.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Request the permission. The result will be received in
                                    // onRequestPermissionResult().
                                    ActivityCompat
                                        .requestPermissions(
                                            Audio102455.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            mRequestCode
                                        );

                                    break;
                                }

                                // Cancel drops the pending request so later result callbacks find
                                // no stale position or type.
                                default:
                                {
                                    mRequestCode = -1;
                                    mRingtoneType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Dismissing the dialog with back or an outside touch also drops the
                            // request.
                            mRequestCode = -1;
                            mRingtoneType = -1;
                        }
                    }
                );
            }
            else
            {
                // Request the permission. The result will be received in onRequestPermissionResult().
                ActivityCompat
                    .requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                    );
            }
        }
        else
        {
            // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other code sets nothing.
            switch (requestCode)
            {
                case 1:
                {
                    setItemAsRingtone(mRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setItemAsRingtone(mRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setItemAsRingtone(mRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared after acting so a later result callback cannot repeat the request.
            mRequestCode = -1;
            mRingtoneType = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. Stores the code and position, asks the user in a
     * dialog, and on OK opens the system write-settings screen with request code 50;
     * onActivityResult then rechecks the permission and, if granted, continues to
     * requestStoragePermission with the stored values.
     */
    private void requestSettingsPermission(int requestCode, int num)
    {
        mRequestCode = requestCode;
        mRingtoneType = num;
        // WRITE_SETTINGS permission has not been granted.
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Open the write settings screen for this app
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI selects this app's entry in the write-settings
                            // screen.
                            intent.setData(Uri.parse("package:com.obvavik.shelat"));
                            // onActivityResult recognises the return from this screen by the code
                            // 50.
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default:
                        {
                            mRequestCode = -1;
                            mRingtoneType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    mRequestCode = -1;
                    mRingtoneType = -1;
                }
            }
        );
    }

    // Hands a new playlist to the player service, keeping its current track where possible.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new playlist. Both callers assign mPlaylist =
        // newPlaylist first, so the isEqualTo test compares the service's list with the new one.
        if ((mPlayerService != null) && (newPlaylist != null))
        {
            // The list the service holds, which may be a different object from newPlaylist even
            // when both describe the same playlist.
            Playlist audioPlaylist = mPlayerService.getPlaylist();

            if (audioPlaylist != null)
            {
                Playlist.prepare();

                // When the service's list is not already equal to the local one, the new list is
                // handed over only if it matches the service's list; a non-matching list returns
                // here and the service keeps its own playlist untouched.
                if (!audioPlaylist.isEqualTo(mPlaylist))
                {
                    if (!audioPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Try current index and if it's no good try to find current item
                    int found = audioPlaylist.getCurrentIndex();

                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the current item is looked up in the new
                    // list, first as an item and then by URI, so a reordered or reloaded list
                    // still marks the playing track; -1 means it was not found.
                    if ((found == -1) ||
                        !AudioItem.areSame(
                            audioPlaylist.getItem(found),
                            mPlayerService.getCurrentItem()
                        ))
                    {
                        AudioItem current = mPlayerService.getCurrentItem();

                        if (current != null)
                        {
                            found = newPlaylist.indexOf(current);

                            // Failing that try to match by URL
                            if (found == -1)
                            {
                                found = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            found = -1;
                        }
                    }

                    // An index that is invalid in the new list, including -1, is not applied, so
                    // the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(found))
                    {
                        newPlaylist.setCurrentIndex(found);
                    }
                }

                // Copies the service's playback state into the new list so the adapter can show
                // the playing item's state.
                newPlaylist.playerState = mPlayerService.getState();
            }

            // The service takes the new list whenever it was not rejected above, including when it
            // held no list; startPosition 0 keeps it from resuming at a saved offset.
            mPlayerService.setPlaylist(newPlaylist);
            mPlayerService.startPosition = 0;
        }
    }

    /**
     * Attaches or updates the list adapter for mPlaylist, scrolls to the saved position, then
     * handles any pending auto-play. It returns early without a RecyclerView; the auto-play part
     * needs both a playlist and a connected service, and otherwise onServiceConnected handles it.
     */
    private void refreshAdapter()
    {
        if (mRecyclerView == null)
        {
            return;
        }

        if (mRecyclerView.getAdapter() == null)
        {
            // If there is no adapter, create and assign one
            mRecyclerView
                .setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        mPlaylist,
                        R.layout.audio_list_row_audio102455
                    )
                );
        }
        else
        {
            // If there is already an adapter, just update it
            PlaylistAdapter itemAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();

            if (itemAdapter != null)
            {
                itemAdapter.setPlaylist(mPlaylist);
            }
        }

        restoreListPosition();

        // Playlist is ready to display. Start a requested track if the player is idle.
        if ((mPlaylist != null) && (mPlayerService != null))
        {
            boolean playlistMatch;

            // A requested track starts only when the player is stopped, or paused on a different
            // playlist; a player that is playing, or paused on this list, is left alone. The
            // request is dropped either way.
            if (mAutoPlayTrack >= 0)
            {
                playlistMatch = mPlaylist.matches(mPlayerService.getPlaylist());

                if ((mPlayerService.isStopped())
                    || ((mPlayerService.isPaused())
                    && !playlistMatch))
                {
                    playTrack(mAutoPlayTrack);
                }

                mAutoPlayTrack = -1;
            }
            else
            {
                if (!mAutoPlayFirst)
                {
                    return;
                }

                // Auto-play of the first track follows the same stopped-or-paused-elsewhere rule
                // as a requested track.
                playlistMatch = mPlaylist.matches(mPlayerService.getPlaylist());

                if ((mPlayerService.isStopped())
                    || ((mPlayerService.isPaused())
                    && !playlistMatch))
                {
                    playTrack(0);
                }
            }

            // We handled the auto-play event, we're done.
            mAutoPlayFirst = false;
        }
    }

    // Get preferences for this class.
    private SharedPreferences getPrefs()
    {
        // A fixed preferences file name, not derived from this class, so the PLAYLIST_MODE and
        // REPEAT_MODE settings are shared with any code that opens the same file.
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, which can be a different
     * object, updates the indicator, saves the mode and shows msg as a toast when it is non-empty.
     * Choosing SHUFFLE reshuffles the local list on every call.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg)
    {
        Playlist servicePlaylist = null;

        if (mPlaylist != null)
        {
            mPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                mPlaylist.shuffle();
            }
        }

        // If playerService is alive we may have a different Playlist so update it there too.
        if (mPlayerService != null)
        {
            servicePlaylist = mPlayerService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // Skip shuffle if the playlist items are the same. Otherwise shuffle it.
            if ((shuffleMode == ShuffleMode.SHUFFLE) && ((mPlaylist != null)
                    ? !servicePlaylist.hasSameOrder(mPlaylist)
                    : true))
            {
                // The service's list is reshuffled only when it does not already follow the local
                // list's order, so a list that already agrees is not moved out of step; with no
                // local list it is always shuffled.
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Get preferences for this Activity
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null)
        {
            // Open the preferences editor
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
        {
            // Display the indicator
            showToast(msg);
        }
    }

    /**
     * Sets the repeat mode on the service, the local list and the indicator, then saves it under
     * REPEAT_MODE; a non-empty msg is shown as a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg)
    {
        // Update the player
        if (mPlayerService != null)
        {
            mPlayerService.setRepeatMode(repeatMode);
        }

        if (mPlaylist != null)
        {
            mPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Open our preferences
        SharedPreferences sharedPreferences = getPrefs();

        // If we got the shared preferences, open the editor and save the value
        if (sharedPreferences != null)
        {
            // Open the preferences editor
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
        {
            // Display the indicator
            showToast(msg);
        }
    }

    /**
     * The saved preference wins. Because loadRepeatMode reads with OFF as the default, it returns
     * null only when getPrefs does; so on a first run the result is OFF rather than the playlist's
     * mode, and the playlist and service fallbacks apply only without preferences.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null)
        {
            // No saved preference so use the current playlist or service playlist
            // if it exists, otherwise the default.
            if (mPlaylist != null)
            {
                repeatMode = mPlaylist.repeatMode;
            }
            else if (mPlayerService != null)
            {
                repeatMode = mPlayerService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null)
        {
            // No saved preference so use the current playlist or service playlist
            // if it exists, otherwise the default.
            if (mPlaylist != null)
            {
                shuffleMode = mPlaylist.shuffleMode;
            }
            else if (mPlayerService != null)
            {
                shuffleMode = mPlayerService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private RepeatMode loadRepeatMode()
    {
        SharedPreferences sharedPreferences; // Get our saved preferences
        RepeatMode repeatMode = null;

        // Try to read the preference
        sharedPreferences = getPrefs();

        if (sharedPreferences != null)
        {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            repeatMode = RepeatMode.valueOf(sharedPreferences
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private ShuffleMode loadShuffleMode()
    {
        SharedPreferences sharedPreferences; // Get our saved preferences
        ShuffleMode shuffleMode = null;

        // Try to read the preference
        sharedPreferences = getPrefs();

        if (sharedPreferences != null)
        {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // ShuffleMode constant.
            shuffleMode = ShuffleMode.valueOf(sharedPreferences
                .getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * A non-null URL is new unless it equals the last URL whose status page failed; with no
     * failure recorded any non-null URL is new, and null is never new.
     */
    private boolean isNewHtml(String url)
    {
        // url can be null. lastBadHtml can be null.
        return (url != null) && !url.equals(mLastBadHtml);
    }

    // True if the cache service has a file for this name on disk.
    private boolean isCacheFilePresent(String fileName)
    {
        // Needs a connected cache service and a non-empty name; the service maps the name to a
        // path whose existence is tested. CacheSyncTask calls this from its background thread.
        return (mCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(mCacheService.getPath(fileName)).exists();
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so it is treated as
     * held.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A primary color of -1 leaves the controls background unchanged; the accent, possibly -1,
     * goes to applyThemeColors, where -1 means take the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        LinearLayout linearLayout;

        if (primaryColor != -1)
        {
            mToolbarColor = primaryColor;

            linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(mToolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Resolves two colors: the accent, from the argument or else the toolbar theme's primary text
     * color, and the tint, from the theme's secondary text color with the accent as its fallback
     * argument. Play, pause, previous, next, title and both times get the accent; the shuffle and
     * repeat indicators get the tint until their update methods recolour an active mode with the
     * accent.
     */
    private void applyThemeColors(int fallbackColor)
    {
        // Some of our icons are below the Toolbar so their colors are set from the theme.
        // If there's no color given use the toolbar theme's primary color.
        if (fallbackColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // A theme id of 0 means the toolbar_theme attribute did not resolve; the accent then
            // keeps its previous value.
            if (themeId != 0)
            {
                mAccentColor = ThemeUtils
                    .getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            mAccentColor = fallbackColor;
        }

        // Default the tint color to the accent color
        mTintColor = mAccentColor;

        // If a theme is applied, attempt to get the proper accent color
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                mTintColor = ThemeUtils
                    .getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), mAccentColor);
            }
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            // SRC_IN paints the given color through the icon's alpha channel, so the shape stays
            // and only the color changes.
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(mAccentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null)
        {
            currentTime.setTextColor(mAccentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null)
        {
            totalTime.setTextColor(mAccentColor);
        }
    }

    /**
     * onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Manage audio player broadcast messages
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles player broadcasts only while the service is playing this screen's playlist, so
         * state, position or title changes for another playlist leave these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore messages for a different playlist
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // valueOf needs a non-null name of a PlaybackState constant; a missing or unknown
                // STATE extra throws here.
                PlaybackState state = PlaybackState.valueOf(stateStr);

                switch (state)
                {
                    // Preparing shows the pause button, stops any blink and resets the bar and
                    // time to zero before playback begins.
                    case Preparing:
                    {
                        if (mPlayerService != null)
                        {
                            setTrackTitle(mPlayerService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetBlink();

                        if (mSeekBar != null)
                        {
                            mSeekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped:
                    {
                        // onStop sets mSeekBar to null, so it is looked up again here.
                        if (mSeekBar == null)
                        {
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (mSeekBar != null)
                        {
                            mSeekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // A real track title is cleared on stop, but the no_track message stays; a
                        // null status text is left as it is.
                        if ((mStatusText != null) && !mStatusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // updateSeekBar reloads duration and position and restarts the one-second
                    // progress updater.
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }

                    // Paused keeps the position shown and blinks the current time until a later
                    // state calls resetBlink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (mBlinker != null)
                        {
                            mBlinker.start();
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Notify the adapter that the state changed
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra is in the same units as the seek bar maximum set from
                // getDuration; 0 is used when it is absent.
                if (mSeekBar != null)
                {
                    int position = intent
                        .getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);

                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track message. Otherwise, when the player is stopped
                // and the title shows something other than no_track, the new text is replaced by
                // an empty title, matching the Stopped case above.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (mPlayerService != null)
                    {
                        if (mPlayerService.getState() == PlaybackState.Stopped)
                        {
                            if ((mStatusText != null) && !mStatusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do for a track change.
            }
            else if ("com.obvavik.shelat.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title until a later broadcast or updateSeekBar sets
                // it again.
                String text = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");

                // Update the text field to briefly display an error message
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    // Runnable updates the SeekBar
    private Runnable progressUpdater = new Runnable()
    {
        // Runs every 1000 ms through postDelayed on the seek bar while the player is playing,
        // copying the service position to the bar and the time text; a position of -1 shows 0:00.
        // It stops rescheduling itself once the player is not playing, and updateSeekBar starts it
        // again.
        @Override
        public void run()
        {
            int progress = -1;

            if (mPlayerService != null)
            {
                if (mSeekBar != null)
                {
                    progress = mPlayerService.getPosition();

                    if (progress != -1)
                    {
                        mSeekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        mSeekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while the player is playing.
                    if (mPlayerService.isPlaying())
                    {
                        mSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Service Connection for the player
    private ServiceConnection mPlayerConnection = new ServiceConnection()
    {
        // Both services hand back a ServiceBinder whose serviceRef yields the service instance.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            mPlayerService = (AudioService) binder.serviceRef.get();
            mServiceBound = true;
            updateSeekBar();

            // Resume the blink if we're paused
            if ((mPlayerService != null) && isPlayingThisPlaylist())
            {
                // Restores the paused blink when the service is paused on this playlist at
                // connection time.
                if (mPlayerService.getState() == PlaybackState.Paused)
                {
                    if (mBlinker != null)
                    {
                        mBlinker.start();
                    }
                }
            }

            // Reconciles playlists after binding. A non-empty service list that matches the local
            // one replaces mPlaylist, since the service's copy carries live status; one that does
            // not match is left alone, so the service keeps its own list. An empty or missing
            // service list receives the local list.
            if ((mPlaylist != null) && (mPlayerService != null))
            {
                Playlist servicePlaylist = mPlayerService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (mPlaylist.matches(servicePlaylist))
                    {
                        // The service's copy may hold updated status, so use it.
                        mPlaylist = servicePlaylist;
                        mPlayerService.startPosition = 0;
                        mPlayerService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView
                            .getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Player service is empty so send our playlist to it
                    mPlayerService.setPlaylist(mPlaylist);
                    mPlayerService.startPosition = 0;
                    mPlayerService.setAutoResume(false);
                }

                // Start a track that was requested before the service connected.
                if (mAutoPlayTrack >= 0)
                {
                    // Starts a track requested before the service connected; refreshAdapter covers
                    // the reverse order, and unlike there the player's current state is not
                    // checked here.
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlayFirst = false;
                }
                else if (mAutoPlayFirst)
                {
                    playTrack(0);
                    mAutoPlayFirst = false;
                }
            }

            // Indicators are refreshed from the saved modes once the service can supply defaults.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; mPlayerService keeps its reference.
            mServiceBound = false;
        }
    };

    // Cache ServiceConnection
    private ServiceConnection mCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            // Points the cache service at the shared cache file and asks it to merge in and delete
            // the file named after this screen.
            mCacheService = (AudioCacheService) binder.serviceRef.get();
            mCacheBound = true;
            mCacheService.switchToCache("audio_cache.dat");
            mCacheService.requestMergeAndDelete("Audio102455_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            mCacheBound = false;
            // The setup task reference is dropped together with the connection.
            mSetupTask = null;
        }
    };

    // Manage playlist manager events.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED means the manager holds a playlist read from the saved file.
            if ("com.obvavik.shelat.Audio102455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist newPlaylist;
                RepeatMode activityRepeat;
                ShuffleMode activityShuffle;
                // reassign is decided before mPlaylist is replaced, so it compares the service's
                // list with the old local list: true when a service exists and holds either no
                // list or one matching the old list.
                boolean reassign = true;

                // Reassign only if the service holds no playlist or the same one.
                if ((mPlayerService == null)
                    || ((mPlayerService.getPlaylist() != null)
                    && !mPlayerService.getPlaylist().matches(mPlaylist)))
                {
                    reassign = false;
                }

                // Modes are read from preferences first so the loaded list takes the screen's
                // settings rather than any stored with it.
                activityRepeat = getRepeatMode();
                activityShuffle = getShuffleMode();

                // Get newly loaded playlist.
                newPlaylist = Audio102455_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    mPlaylist = newPlaylist;
                    mPlaylist.repeatMode = activityRepeat;
                    mPlaylist.shuffleMode = activityShuffle;

                    // updateServicePlaylist hands over the new list while keeping the playing
                    // track's index where it can.
                    updateServicePlaylist(mPlaylist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back through the manager after the modes were applied.
                    savePlaylist();

                    // reassign is true only with a non-null service, so the calls below do not
                    // need another check.
                    if (reassign)
                    {
                        mPlayerService.setPlaylist(mPlaylist);
                        mPlayerService.startPosition = 0;
                    }

                    // With the list settled, the controls are refreshed and a paused blink
                    // restored.
                    updateSeekBar();

                    // Resume the blink if we're paused
                    if ((mPlayerService != null) && isPlayingThisPlaylist())
                    {
                        if (mPlayerService.getState() == PlaybackState.Paused)
                        {
                            if (mBlinker != null)
                            {
                                mBlinker.start();
                            }
                        }
                    }
                }
            }
            else if (
                "com.obvavik.shelat.Audio102455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Get playlist and update PlaylistManager
                expandPlaylist();
            }
            else if (
                "com.obvavik.shelat.Audio102455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist newPlaylist;
                RepeatMode activityRepeat;
                ShuffleMode activityShuffle;
                // EXPANDED runs the same steps as LOADED except the save, since expandPlaylist
                // asks the manager to save after expanding, and it also stops the refresh spinner.
                boolean reassign = true;

                // Reassign only if the service holds no playlist or the same one.
                if ((mPlayerService == null)
                    || ((mPlayerService.getPlaylist() != null)
                    && !mPlayerService.getPlaylist().matches(mPlaylist)))
                {
                    reassign = false;
                }

                activityRepeat = getRepeatMode();
                activityShuffle = getShuffleMode();

                // Get newly expanded playlist.
                newPlaylist = Audio102455_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    mPlaylist = newPlaylist;
                    mPlaylist.repeatMode = activityRepeat;
                    mPlaylist.shuffleMode = activityShuffle;

                    updateServicePlaylist(mPlaylist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (reassign)
                    {
                        mPlayerService.setPlaylist(mPlaylist);
                        mPlayerService.startPosition = 0;
                    }
                }

                // Stops the refresh spinner even when no playlist was produced.
                hideRefreshAction();
            }
            else if (
                "com.obvavik.shelat.Audio102455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // The manager finished saving; nothing to do.
            }
            else if ("com.obvavik.shelat.Audio102455.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is parsed with valueOf, so it must name a PlaylistStatus
                // constant; only ERROR_EXPANDING is acted on, by stopping the refresh spinner.
                String statusStr = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Receivers for the set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both ringtone outcomes are received, but neither changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do when the ringtone is set
            }
            else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not reported here
            }
        }
    }

    // Register receivers for service messages
    private void registerBroadcastReceiver()
    {
        // Registers three receivers with the local broadcast manager created in onCreate. Each is
        // created only when its field is null, so a second onStart without an onStop in between
        // does not register it twice. Adding CATEGORY_DEFAULT still lets intents that carry no
        // category match.
        IntentFilter filter;

        if (mAudioServiceReceiver == null)
        {
            filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();

            if (mAudioServiceReceiver != null)
            {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }

        if (mRingtoneReceiver == null)
        {
            filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();

            if (mRingtoneReceiver != null)
            {
                mBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
            }
        }

        if (mPlaylistReceiver == null)
        {
            filter = new IntentFilter("com.obvavik.shelat.Audio102455.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio102455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio102455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio102455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio102455.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistReceiver = new PlaylistManagerReceiver();

            if (mPlaylistReceiver != null)
            {
                mBroadcastManager.registerReceiver(mPlaylistReceiver, filter);
            }
        }
    }

    // Unregister receivers for events to avoid leaks
    private void unregisterBroadcastReceiver()
    {
        // Fields are reset so the next registerBroadcastReceiver creates fresh receivers.
        if (mAudioServiceReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mRingtoneReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }

        if (mPlaylistReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }
    }

    /**
     * The view is looked up on first use; when it is absent the text is not shown.
     */
    private void setCurrentTimeText(String text)
    {
        // Lazy get the TextView
        if (mCurrentTimeView == null)
        {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (mCurrentTimeView != null)
        {
            mCurrentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        // Lazy get the TextView
        if (mTotalTimeView == null)
        {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (mTotalTimeView != null)
        {
            mTotalTimeView.setText(text);
        }
    }

    /**
     * Stops the blinker and forces the time text visible, as any state other than Paused requires.
     */
    private void resetBlink()
    {
        if ((mBlinker != null) && (mCurrentTimeView != null))
        {
            mBlinker.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * mStatusText is updated even without a view so it can be saved, restored and compared with
     * no_track by the stop and text-change handlers.
     */
    private void setTrackTitle(String title)
    {
        mStatusText = title;

        // Lazy get the TextView
        if (mTitleView == null)
        {
            mTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (mTitleView != null)
        {
            mTitleView.setText(title);
        }
    }

    /**
     * Refreshes the controls from the service. When the service is playing this playlist it
     * enables the bar, sets its maximum, the title, current and total times, starts the progress
     * updater if playing and installs the drag listener; otherwise it disables and zeroes
     * everything, shows no_track and redraws the list.
     */
    private void updateSeekBar()
    {
        int duration;
        int position;
        String fmt;

        mSeekBar = (SeekBar) findViewById(R.id.seekbar);

        if (mSeekBar != null)
        {
            if ((mPlayerService != null) && isPlayingThisPlaylist())
            {
                mSeekBar.setEnabled(true);

                if (mPlayerService.hasTrack())
                {
                    duration = mPlayerService.getDuration();
                    mSeekBar.setMax(duration);

                    // The title is taken from the service only when none is set or it shows
                    // no_track, so an error message from the player is not overwritten here.
                    if ((mTitleView == null) || (mStatusText == null) ||
                        mStatusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(mPlayerService.getNowPlayingText());
                    }

                    // Update current position even if we're paused
                    position = mPlayerService.getPosition();

                    // -1 from getPosition means there is no position yet; the bar and time show
                    // zero.
                    if (position != -1)
                    {
                        mSeekBar.setProgress(position);
                        fmt = TimeFormatter.format(position);
                    }
                    else
                    {
                        mSeekBar.setProgress(0);
                        fmt = "0:00";
                    }

                    setCurrentTimeText(fmt);

                    duration = mPlayerService.getDuration();

                    if (duration != -1)
                    {
                        fmt = TimeFormatter.format(duration);
                    }
                    else
                    {
                        fmt = "0:00";
                    }

                    setTotalTimeText(fmt);

                    // If we're playing set up a progress updater
                    if (mPlayerService.isPlaying())
                    {
                        // Starts the one-second updater, which reposts itself while playing.
                        mSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    mSeekBar.setProgress(0);
                }

                // Listen for dragging to update the player position
                mSeekBar
                    .setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                // The listener is reinstalled on every updateSeekBar call. Only
                                // user drags seek, and only while this playlist is playing, but
                                // the time text follows the thumb in either case.
                                if (fromUser)
                                {
                                    if (mPlayerService != null)
                                    {
                                        // If we're playing this playlist, seek there
                                        if (isPlayingThisPlaylist())
                                        {
                                            mPlayerService.seekTo(progress);
                                        }

                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {

                            }
                        }
                    );

                // Play/pause visibility follows the service; isPlayingThisPlaylist is already true
                // on this path.
                updatePlayPauseButtons(mPlayerService.isPlaying());
            }
            else
            {
                // No service, or the service holds another playlist: show the idle state.
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                // Notify the adapter that the state changed
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager service reads the playlist from its static current-playlist slot, so the slot is
     * set before the SAVE intent starts; the file name must match the one used by LOAD and EXPAND.
     */
    private void savePlaylist()
    {
        // Define save playlist intent and set up the playlist
        Intent playlistIntent = new Intent(
            "com.obvavik.shelat.Audio102455.PlaylistManager.action.SAVE", null, this,
            Audio102455_PlaylistManager.class);
        playlistIntent
            .putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio102455_playlist.json");
        Audio102455_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(playlistIntent);
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the tint color; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the accent color, so an active mode
     * stands out.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        Drawable icon;
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(icon);
                    indicator.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(icon);
                    indicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(icon);
                    indicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(icon);
                    indicator.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon in the tint color; SHUFFLE keeps whichever
     * drawable is present and only recolours it with the accent.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        Drawable icon;
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(icon);
                    indicator.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    // Keep the current icon, only highlight it.
                    indicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    // Show shuffle off
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(icon);
                    indicator.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * getPreferences uses a file private to this activity class, separate from getPrefs; with
     * nothing saved the list scrolls to position 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences;
        int listIndex;

        // Get the RecyclerView preferences
        preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            listIndex = preferences.getInt("listIndex", 0);

            if (mLayoutManager != null)
            {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Assumes a phone when the telephony service is unavailable; only PHONE_TYPE_NONE, as on
     * devices without a cellular radio, reports false. The ringtone menu entry and the ringtone
     * type depend on this.
     */
    private boolean hasTelephony()
    {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
        {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * External storage must report MEDIA_MOUNTED, meaning mounted with read and write access,
     * before a sound can be set.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current index, into the activity-private preferences that
     * restoreListPosition reads.
     */
    private void saveListPosition()
    {
        if (mLayoutManager != null)
        {
            // Get the index of the top visible item in the RecyclerView
            int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            // If there is no visible item use 0 so the list displays from the start.
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            // Get the RecyclerView preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                // Get a preferences editor
                SharedPreferences.Editor prefsEdit = prefs.edit();

                if (prefsEdit != null)
                {
                    // Store the position as an integer and commit it
                    prefsEdit.putInt("listIndex", position);

                    // If there is a playlist save the state.
                    if (mPlaylist != null)
                    {
                        prefsEdit.putString("playerState", mPlaylist.playerState.name());
                        prefsEdit.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }

                    prefsEdit.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio102455_activity_title);
    }

    /**
     * Category string used for this screen's analytics; the same "Audio" category is passed to
     * Analytics.logEvent.
     */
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

    /**
     * Candidate parent screens come from a string array resource.
     */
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
        // parentChecker is static, so its cached answer is shared by all instances of this
        // activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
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
     * Sets up views and the playlist in order: inflate the controls stub, wire buttons, create the
     * list, restore saved state, read any auto-play request, then start the manager's load, build
     * the list from resources, or wait for a load already running. It ends by loading an ad,
     * recording the display rotation and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        View view;
        RecyclerView recyclerView;
        boolean showingInfo = false;
        Intent intent;
        PlaylistBuilder builder;
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers with it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio102455_activity_title);

        // Inflate the player controls
        view = findViewById(R.id.music_controls);

        // The controls come from a ViewStub; NO_ID keeps the id declared by the inflated layout's
        // root instead of replacing it.
        if (view != null)
        {
            ViewStub stub = (ViewStub) view;

            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            view = stub.inflate();

            // If inflate returns nothing the stub is hidden so it takes no space.
            if (view == null)
            {
                // The inflation failed. Hide the stub.
                stub.setVisibility(View.GONE);
            }
        }

        if (mPlayButton == null)
        {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }

        if (mPlayButton != null)
        {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null)
        {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (mPauseButton != null)
        {
            mPauseButton.setOnClickListener(this);
        }

        view = findViewById(R.id.prev);

        if (view != null)
        {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.next);

        if (view != null)
        {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_shuffle);

        if (view != null)
        {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            view.setOnClickListener(this);
        }

        // Get the RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view must exist in audio_main; fixed size tells it that row changes do not
        // alter its own size.
        recyclerView = mRecyclerView;
        recyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Keys match those written in onSaveInstanceState. A saved pending item marks an info
        // lookup in progress at save time; showingInfo then becomes true, so an expandable
        // playlist is loaded below with a zero maximum age.
        if (savedInstanceState != null)
        {
            mRequestCode = savedInstanceState.getInt("MRequestCode", -1);
            mRingtoneType = savedInstanceState.getInt("MRingtoneType", -1);
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = showingInfo;
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            mPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (mPendingItem != null)
            {
                showingInfo = true;
            }

            mInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mInfoYear = savedInstanceState.getString("TrackInfoYear");
            mInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            mStatusText = savedInstanceState.getString("StatusText");

            if (mStatusText != null)
            {
                setTrackTitle(mStatusText);
            }

            mProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();

        // The auto-play extra is read only on a fresh creation, so recreation after rotation does
        // not restart the requested track.
        if (intent != null)
        {
            // Get the track if another activity is requesting this activity
            mAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoPlayFirst = false;

        // When the manager is not already loading, the resource arrays decide the path: an
        // expandable list keeps the refresh action and asks the manager to load the saved file
        // with a one-day maximum age, or 0 while the info dialog is being restored; otherwise the
        // list is built here and shown at once.
        if (!Audio102455_PlaylistManager.isLoading(this))
        {
            // Check the resource playlist template to see if we will need
            // the PlaylistManager to expand the internet items.
            mPlaylistExpandable = Playlist
                .isExpandable(
                    this,
                    R.array.Audio102455_track_types,
                    R.array.Audio102455_track_files
                );

            if (mPlaylistExpandable)
            {
                mNeedRefreshAction = true;
                loadPlaylist(!mShowingTrackInfo && !showingInfo
                    ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // The resource playlist doesn't need expansion so we can build the list here.
                builder = new Playlist.PlaylistBuilder(this);
                // The same id as the builder in expandPlaylist, so lists from either path carry
                // one identity.
                builder.id = "Audio102455/playlist_74";
                builder = builder
                    .fromResources(
                        this,
                        R.array.Audio102455_track_files,
                        R.array.Audio102455_track_titles,
                        R.array.Audio102455_track_descriptions,
                        R.array.Audio102455_track_types
                    );
                // Modes come from preferences so a rebuilt list keeps the user's settings.
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                mPlaylist = builder.build();
                refreshAdapter();
            }
        }
        else
        {
            // PlaylistManager is loading the playlist. We will get an event.
            if (savedInstanceState == null)
            {
                // A load is already running and its result arrives as a broadcast. On a fresh
                // start the expandable flag is recomputed here; on recreation the restored flags
                // stand.
                mPlaylistExpandable = Playlist
                    .isExpandable(
                        this,
                        R.array.Audio102455_track_types,
                        R.array.Audio102455_track_files
                    );

                mNeedRefreshAction = mPlaylistExpandable;
            }

            // If the playlist is expanding have the refresh action displayed and animated.
            if (Audio102455_PlaylistManager.isExpanding(this))
            {
                // Shows the spinner for an expansion that started before this instance existed.
                showRefreshAction();
            }
        }

        // Make sure the player controls use the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Create an ad on the page.
        AdManager.loadContentAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        {
            Display display;
            // Get the display rotation
            display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

            if (display != null)
            {
                displayRotation = display.getRotation();
            }
        }

        // -1 asks applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
        // may replace them later.
        applyThemeColors(-1);
    }

    /**
     * Reloads the content ad into the same layout after the base class's handling.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * Stops the blink and any info lookup and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        mBlinker.stop();
        if (mInfoTask != null)
        {
            mInfoTask.cancel(true);
            mInfoTask = null;
        }

        mPendingItem = null;
        mPlayerService = null;
        super.onDestroy();
    }

    /**
     * After a stop, an expandable list is refreshed according to the manager's saved status:
     * EXPANDED triggers a new expansion and SAVED a load with a one-day maximum age; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        PlaylistStatus status;
        super.onRestart();

        // If the playlist is expandable load or expand again to get updated items
        if (mPlaylistExpandable)
        {
            AdManager.refresh();
            status = Audio102455_PlaylistManager.readStatus(this);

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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * call expandPlaylist; maxAge is in milliseconds.
     */
    private void loadPlaylist(long maxAge)
    {
        // Use the PlaylistManager to load the saved playlist
        Intent intent = new Intent(
            "com.obvavik.shelat.Audio102455.PlaylistManager.action.LOAD", null, this,
            Audio102455_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio102455_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager's static slot with an empty playlist carrying this screen's id, modes and
     * owner, passes the resource array ids to fill it from, and asks for a save after expanding.
     * The manager replies with PLAYLIST_EXPANDED, which stops the spinner started here, as does
     * ERROR with the ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        // Start the PlaylistManager to expand the new playlist
        Intent intent = new Intent(
            "com.obvavik.shelat.Audio102455.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio102455_PlaylistManager.class);
        PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio102455/playlist_74";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio102455_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio102455_track_files);
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio102455_track_titles);
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio102455_track_descriptions);
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102455_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio102455_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save the current RecyclerView position
        saveListPosition();
        mRetainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Only records that an instance is being retained; the returned object is the base class's.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the permission request, info dialog and refresh state under the keys onCreate reads.
     * The dialog's scroll offset is captured only while it is showing and its view exists;
     * otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("MRequestCode", mRequestCode);
        outState.putInt("MRingtoneType", mRingtoneType);

        // Written only when a lookup is pending; onCreate reads null otherwise.
        if (mPendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", mPendingItem);
        }

        outState.putString("LastBad7Html", mLastBadHtml);

        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        if (mShowingTrackInfo && (infoView != null))
        {
            View scroll = infoView.findViewById(R.id.scrollview);

            if (scroll != null)
            {
                mInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", mInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", mInfoTitle);
        outState.putString("TrackInfoAlbum", mInfoAlbum);
        outState.putString("TrackInfoArtist", mInfoArtist);
        outState.putString("TrackInfoYear", mInfoYear);
        outState.putString("TrackInfoShoutcast", mInfoShoutcast);
        outState.putString("TrackInfoDescription", mInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", mProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

        outState.putString("StatusText", mStatusText);
    }

    /**
     * Binds both services when not bound, registers receivers and refreshes the controls; if the
     * service has not connected yet, the controls show the idle state until onServiceConnected
     * updates them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Player type is read from the podcast preferences on each start.
        mPlayerType = PodcastPreferences.getPlayerType(this);

        if (!mServiceBound)
        {
            // Only bind the player service once per session.
            if (!mBindRequested)
            {
                // mBindRequested stops a second bind while the first connection is still pending;
                // onStop resets it. BIND_AUTO_CREATE creates each service if it is not running.
                mBindRequested = true;
                // Define the player service intent.
                Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null,
                    this, AudioService.class);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                bindService(
                    intent,
                    mPlayerConnection,
                    Context.BIND_AUTO_CREATE
                );
                bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        registerBroadcastReceiver();
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
     * cache sync task, unbinds both services, unregisters receivers, drops the cached title and
     * seek bar views so they are looked up again, and stops the refresh spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (mPlaylistExpandable && !Audio102455_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // See if the sync task is running and cancel it
        if (mCacheSync != null)
        {
            mCacheSync.cancel(true);
            mCacheSync = null;
        }

        // If the service is bound, unbind from the player
        if (mServiceBound || mBindRequested)
        {
            unbindService(mPlayerConnection);
            unbindService(mCacheConnection);
            mCacheBound = false;
            mServiceBound = false;
            mBindRequested = false;
        }

        unregisterBroadcastReceiver();
        mTitleView = null;

        mSeekBar = null;
        hideRefreshAction();
    }

    /**
     * Returns true for handled items so the base class is not consulted. The shuffle items do not
     * set the flag, so they also reach the base class, as do the repeat items when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        String text = "";
        String fallback;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        boolean stopPropagation = false;

        switch (item.getItemId())
        {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                stopPropagation = true;
                break;
            }

            // Saves the list position first, then forces a fresh expansion and logs the refresh.
            case R.id.refresh:
            {
                // Force PlaylistManager to expand.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio102455");

                stopPropagation = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (mPlaylist != null)
                {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    stopPropagation = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (mPlaylist != null)
                {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    stopPropagation = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (mPlaylist != null)
                {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    stopPropagation = true;
                }

                break;
            }

            // Share text is chosen in order: the service's now-playing text, when it is not
            // no_track, plus the URI of a remote current item; otherwise the local playlist's
            // current item through describeItem; and if still empty, the app name. Example:
            // now-playing "Song" on a remote item gives listening_to with "Song", then a space and
            // the URI.
            case R.id.share:
            {
                if ((mPlayerService != null) && mPlayerService.hasTrack())
                {
                    fallback = mPlayerService.getNowPlayingText();

                    if ((fallback != null) && (fallback.length() > 0) &&
                        !fallback.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, fallback);
                    }

                    AudioItem currentItem = mPlayerService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else if ((mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = mPlaylist.getCurrentItem();

                    // We have no media player so describe the item in the playlist.
                    text = describeItem(currentItem);
                }

                // The fallback uses appNameResId resolved in onCreate.
                if (text.length() == 0)
                {
                    // If nothing was playing just state the name of the stream
                    fallback = AppUtils.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, fallback);
                }

                // Create a share intent
                intent = new Intent(Intent.ACTION_SEND);
                // We're just sharing text
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                stopPropagation = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            // Stop goes through the service's own stop action, sent as a started-service intent.
            case R.id.stop:
            {
                if (mPlayerService != null)
                {
                    // Stop the current stream and update the player
                    startService(
                        new Intent(mPlayerService.getStopAction(), null, this,
                            mPlayerService.getClass()));
                }

                stopPropagation = true;
                break;
            }
        }

        return stopPropagation || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 is the track info dialog and keeps its inflated view in infoView for
     * onPrepareDialog and onSaveInstanceState; dialog 3 is the indeterminate progress shown while
     * an info lookup runs. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d = null;
        ProgressDialog progress;

        switch (id)
        {
            case 2:
            {
                LayoutInflater layoutInflater = LayoutInflater
                    .from(this);
                infoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                d = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(infoView)
                    .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag keeps a dismissed dialog from being restored
                                // after recreation.
                                mShowingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                mShowingTrackInfo = false;
                            }
                        }
                    )
                    .create();

                break;
            }

            case 3:
            {
                progress = new ProgressDialog(this);
                d = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling the progress dialog cancels the lookup and forgets
                                // the item; removeDialog makes the next request build a new dialog
                                // and a new lookup.
                                if (mInfoTask != null)
                                {
                                    mInfoTask.cancel(true);
                                    mInfoTask = null;
                                    mPendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                    );

                break;
            }

            default:
            {
                d = super.onCreateDialog(id);
                break;
            }
        }

        return d;
    }

    /**
     * For dialog 2 it fills each section from the info fields, hiding heading, divider and text
     * when the value is empty. For dialog 3 it starts the lookup for mPendingItem, choosing a
     * stream status query, an asset file read or a stream read, or reports failure when no item is
     * pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        TextView infoText;
        View infoHeading;
        View infoLine;
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (mShowingTrackInfo && (infoView != null))
            {
                infoText = (TextView) infoView.findViewById(R.id.title_text);

                if (infoText != null)
                {
                    // An empty title shows the track_has_no_title placeholder.
                    if ((mInfoTitle != null) && (mInfoTitle.length() > 0))
                    {
                        infoText.setText(mInfoTitle);
                    }
                    else
                    {
                        infoText.setText(getString(R.string.track_has_no_title));
                    }
                }

                infoHeading = infoView.findViewById(R.id.artist_heading);
                infoLine = infoView.findViewById(R.id.artist_line);
                infoText = (TextView) infoView.findViewById(R.id.artist_text);

                if ((mInfoArtist != null) && (mInfoArtist.length() > 0))
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.VISIBLE);
                    }

                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null)
                    {
                        infoText.setText(mInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.GONE);
                    }

                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.GONE);
                    }

                    if (infoText != null)
                    {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeading = infoView.findViewById(R.id.album_heading);
                infoLine = infoView.findViewById(R.id.album_line);
                infoText = (TextView) infoView.findViewById(R.id.album_text);

                if ((mInfoAlbum != null) && (mInfoAlbum.length() > 0))
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.VISIBLE);
                    }

                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null)
                    {
                        infoText.setText(mInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.GONE);
                    }

                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.GONE);
                    }

                    if (infoText != null)
                    {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeading = infoView.findViewById(R.id.year_heading);
                infoLine = infoView.findViewById(R.id.year_line);
                infoText = (TextView) infoView.findViewById(R.id.year_text);

                if ((mInfoYear != null) && (mInfoYear.length() > 0))
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.VISIBLE);
                    }

                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null)
                    {
                        infoText.setText(mInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.GONE);
                    }

                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.GONE);
                    }

                    if (infoText != null)
                    {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeading = infoView.findViewById(R.id.shoutcast_heading);
                infoLine = infoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) infoView.findViewById(R.id.shoutcast_text);

                if ((mInfoShoutcast != null) && (mInfoShoutcast.length() > 0))
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.VISIBLE);
                    }

                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null)
                    {
                        infoText.setText(mInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.GONE);
                    }

                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.GONE);
                    }

                    if (infoText != null)
                    {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeading = infoView.findViewById(R.id.description_heading);
                infoLine = infoView.findViewById(R.id.description_line);
                infoText = (TextView) infoView.findViewById(R.id.description_text);

                if ((mInfoDescription != null) && (mInfoDescription.length() > 0))
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.VISIBLE);
                    }

                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null)
                    {
                        infoText.setText(mInfoDescription);
                        infoText.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);

                        // The scroll is posted so it happens after the new text is laid out; a
                        // ScrollView clamps scrollTo to its content height, so scrolling earlier
                        // could stop short.
                        if (scroll != null)
                        {
                            // Restore the saved scroll position
                            scroll.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, mInfoScrollY);
                                    }
                                }
                            );
                        }

                        // Description is the last section, so returning here skips nothing.
                        return;
                    }
                }
                else
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.GONE);
                    }

                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.GONE);
                    }

                    if (infoText != null)
                    {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Captured in a final local so the callbacks keep the item after showTrackInfo clears
            // mPendingItem.
            final AudioItem item = mPendingItem;

            if (item != null)
            {
                // Live streams query the server's status page once per URL; a URL that failed
                // before gets the dialog at once without server data.
                if (item.type.isLiveStream())
                {
                    // Only display data from the server once for these urls.
                    if (isNewHtml(item.uri))
                    {
                        mPendingItem = item;
                        StreamInfoTask2 liveTask = new StreamInfoTask2(
                            new Downloader.DownloadListener()
                            {
                                public void onDownloaded(TrackInfo2 result)
                                {
                                    showTrackInfo(item, result);
                                }

                                // Only these two error codes record the URL, so other failures are
                                // tried again next time.
                                public void onError(String url, int code)
                                {
                                    if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML)
                                    {
                                        mLastBadHtml = url;
                                    }
                                }
                            }
                        );
                        mInfoTask = liveTask;
                        // mPendingItem stays set while the task runs, so the lookup can be resumed
                        // after recreation.
                        liveTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                mPendingItem = item;
                // For items that are not live streams the dialog is shown at once with blank
                // artist, album and year; a non-null result then fills them in a later post.
                TrackInfoCallback infoCallback = new TrackInfoCallback()
                {
                    public void onTrackInfo(TrackInfo result)
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                        // Posted after showTrackInfo's runnable, which blanks these fields.
                        if (result != null)
                        {
                            uiHandler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mInfoArtist = result.artist;
                                        mInfoAlbum = result.album;
                                        mInfoYear = result.year;
                                        // removeDialog discards the dialog built by the first
                                        // show, so showDialog runs onCreateDialog and
                                        // onPrepareDialog again with the new values.
                                        removeDialog(2);
                                        showDialog(2);
                                    }
                                }
                            );
                        }
                    }
                };

                // Asset items are read from the app's assets; the playlist's folder, when
                // non-empty, prefixes the name, so folder "music" and uri "a.mp3" open
                // "music/a.mp3". openFd throws IOException for a missing or compressed asset.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    mInfoTask = assetTask;

                    try
                    {
                        String fileName = item.uri;
                        String folder = mPlaylist != null ? mPlaylist.folder : null;

                        if ((folder != null) && !"".equals(folder))
                        {
                            fileName = folder + "/" + fileName;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // On failure the info dialog still appears, with only the item's own title
                        // and description.
                        e.printStackTrace();
                        mInfoTask = null;
                        mPendingItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler
                                .post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    }
                                );
                        }

                        return;
                    }
                }

                // Other items are read from their URI by a stream task.
                StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                mInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item, as after a cancelled lookup: close the progress dialog and report
            // that track info is unavailable.
            if (uiHandler != null)
            {
                uiHandler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio102455.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    }
                );
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Ticks the submenu entries for the current shuffle and repeat modes before the menu opens;
     * OFF and unknown repeat modes tick repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu sub;
        MenuItem child;
        RepeatMode repeatMode;
        int selected;

        if (item != null)
        {
            sub = item.getSubMenu();

            if (sub != null)
            {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    selected = R.id.shuffle_mode_off;
                }
                else
                {
                    selected = R.id.shuffle_mode_on;
                }

                child = sub.findItem(selected);

                if (child != null)
                {
                    child.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            sub = item.getSubMenu();

            if (sub != null)
            {
                repeatMode = getRepeatMode();
                selected = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        selected = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        selected = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                child = sub.findItem(selected);

                if (child != null)
                {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is shown as an icon or removed, and the refresh action is kept only when
     * the playlist needs refreshing; mRefreshMenuItem is taken from the freshly inflated menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShareIconEnabled)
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

        if (mNeedRefreshAction)
        {
            // If the action item has been created. Show the animation.
            mRefreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu item existed starts now.
            if (mProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let the base activity finish building the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Start the refresh indicator, or remember to start it once the menu item exists
    private void showRefreshAction()
    {
        // When the menu item does not exist yet, mProgressWhenReady remembers the request for
        // onCreateOptionsMenu; otherwise the item's action view becomes the progress layout.
        mProgressWhenReady = mRefreshMenuItem == null;

        if (mRefreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.refresh_progress);
        }
    }

    // Stop the refresh indicator
    private void hideRefreshAction()
    {
        // Removing the action view restores the normal refresh item, and any remembered request is
        // cleared as well.
        if (mRefreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshMenuItem, (View) null);
        }

        mProgressWhenReady = false;
    }

    /**
     * Code 50 is the return from the write-settings screen. With the permission now held and a
     * request still pending, the flow continues to the storage permission step; otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // If permission granted and request in progress set the ringtone
                if ((mRequestCode != -1) && (mRingtoneType != -1))
                {
                    requestStoragePermission(mRequestCode, mRingtoneType);
                }
            }
            else
            {
                mRequestCode = -1;
                mRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Makes position current in the local list and, when the adapter has an item there and the
     * service is known, hands the list to the service and sends a play intent with the index.
     * Without a service only the local index changes.
     */
    private void playTrack(int position)
    {
        PlaylistAdapter adapter;
        AudioItem item;
        Intent intent;

        // Change the current playlist index
        if (mPlaylist != null)
        {
            mPlaylist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so nothing plays before refreshAdapter has attached
        // one.
        adapter = (PlaylistAdapter) mRecyclerView.getAdapter();

        if (adapter != null)
        {
            item = adapter.getItem(position);
        }
        else
        {
            item = null;
        }

        // If audio service exists and the item is valid attempt to play it.
        if (item != null)
        {
            if (mPlayerService != null)
            {
                // Always set start index to zero so player doesn't use a saved position
                mPlayerService.setPlaylist(mPlaylist);
                mPlayerService.startPosition = 0;
                mPlayerService.setAutoResume(false);

                intent = new Intent(
                        mPlayerService.getPlayAction(),
                        null,
                        this,
                        mPlayerService.getClass()
                    );
                // TRACK_INDEX tells the service which item to start.
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the title view forces a fresh lookup on the next setTrackTitle.
                mTitleView = null;

                // If the audio service has not been bound do so now. Binding will lead to updating
                // the views when the connection to the service completes in the callback.
                if (!mServiceBound)
                {
                    // Binding with the play intent lets onServiceConnected refresh the views once
                    // connected; with a connection already open the views are refreshed directly.
                    mBindRequested = true;
                    bindService(
                        intent,
                        mPlayerConnection,
                        Context.BIND_AUTO_CREATE
                    );
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 match those from requestStoragePermission and map to ringtone,
     * notification and alarm types. An empty result array means the request was cancelled. The
     * pending request is cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission granted. Try that command again.
                    setItemAsRingtone(mRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission granted. Try that command again.
                    setItemAsRingtone(mRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission granted. Try that command again.
                    setItemAsRingtone(mRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear the request
        mRequestCode = -1;
        mRingtoneType = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at position, not a live
     * stream, and a phone for the ringtone type. Each failure shows a toast; success starts
     * SetRingtoneService with the item, the playlist folder and the type, whose result broadcasts
     * are received but not shown.
     */
    private void setItemAsRingtone(int position, int type)
    {
        AudioItem item = null;
        final Intent intent;
        String text;

        if (isStorageMounted())
        {
            if (mPlaylist != null)
            {
                if (mPlaylist.isValidIndex(position))
                {
                    item = mPlaylist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        text = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // If there is no telephony do not attempt to set a ringtone
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast
                                .makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                                )
                                .show();
                        }
                        else
                        {
                            intent = new Intent(
                                this,
                                SetRingtoneService.class);
                            intent
                                .putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                            intent
                                .putExtra(
                                    "com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER",
                                    mPlaylist.folder
                                );
                            intent
                                .putExtra(
                                    "com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type
                                );
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast
                        .makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                        )
                        .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            text = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        String label = "";

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                label = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                label = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                label = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return label;
    }

    /**
     * True when the service's playlist matches the local one, whatever the play state; false with
     * no service or no local list.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean thisStream = false;

        if ((mPlayerService != null) && (mPlaylist != null))
        {
            if (mPlaylist.matches(mPlayerService.getPlaylist()))
            {
                thisStream = true;
            }
        }

        return thisStream;
    }

    /**
     * Shows pause only when playing is true and the service holds this playlist; a service playing
     * another list still leaves the play button shown here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean displayPause = false;

        // If currently playing show pause button. Otherwise show play button.
        if (playing && isPlayingThisPlaylist())
        {
            displayPause = true;
        }

        if (mPlayButton == null)
        {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }

        if (mPlayButton != null)
        {
            if (displayPause)
            {
                mPlayButton.setVisibility(View.GONE);
            }
            else
            {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null)
        {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (mPauseButton != null)
        {
            if (displayPause)
            {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast so rapid taps replace its text instead of queuing several toasts; empty
     * messages are ignored.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            // Create the toast if not already created
            if (mToast == null)
            {
                mToast = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null)
            {
                // Set the message and display it
                mToast.setText(msg);
                mToast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel; the listener tells them apart by its which
     * argument.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Dispatches the control buttons by view id. Play hands the list to the service and plays the
     * current index, or 0 without a list; pause and stop send service actions; previous and next
     * go to the service or just move the local selection; the indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (mPlayerService != null)
                {
                    // Always set start index to zero so player doesn't use a saved position
                    mPlayerService.setPlaylist(mPlaylist);
                    mPlayerService.startPosition = 0;

                    // Start the service
                    Intent intent = new Intent(
                        mPlayerService.getPlayAction(),
                        null,
                        this,
                        mPlayerService.getClass()
                    );
                    // The list's current index is the track chosen by previous, next or a row tap.
                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio102455");
                }
            }
            else if (id == R.id.pause)
            {
                if (mPlayerService != null)
                {
                    startService(
                        new Intent(
                            mPlayerService.getPauseAction(),
                            null,
                            this,
                            mPlayerService.getClass()
                        )
                    );
                }
            }
            else if (id == R.id.stop)
            {
                if (mPlayerService != null)
                {
                    startService(
                        new Intent(
                            mPlayerService.getStopAction(),
                            null,
                            this,
                            mPlayerService.getClass()
                        )
                    );
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is not playing this list, only the local selection moves and
                // the rows redraw; nothing starts playing.
                if (isPlayingThisPlaylist())
                {
                    // Skip to previous track...
                    startService(
                        new Intent(
                            mPlayerService.getPrevAction(),
                            null,
                            this,
                            mPlayerService.getClass()
                        )
                    );
                }
                else
                {
                    // Tell the playlist to move focus. The adapter must be notified.
                    if (mPlaylist != null)
                    {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView
                            .getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast
                            .makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            )
                            .show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    // Skip to next track...
                    startService(
                        new Intent(
                            mPlayerService.getNextAction(),
                            null,
                            this,
                            mPlayerService.getClass()
                        )
                    );
                }
                else
                {
                    // Tell the playlist to move focus. The adapter must be notified.
                    if (mPlaylist != null)
                    {
                        mPlaylist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView
                            .getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast
                            .makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            )
                            .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state.
                ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    // Turning On
                    setShuffleMode(
                        ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );
                }
                else
                {
                    // Turning Off
                    setShuffleMode(
                        ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                RepeatMode mode;
                RepeatMode newMode;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                mode = getRepeatMode();

                // Step to the next repeat setting
                switch (mode)
                {
                    case OFF:
                    {
                        newMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(
                            newMode,
                            getString(R.string.repeating_current_song)
                        );
                        break;
                    }

                    case ONE_TRACK:
                    {
                        newMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(
                            newMode,
                            getString(R.string.repeating_all_songs)
                        );
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        newMode = RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The context menu item's id carries the playlist position and its group the action: 1 to 3
     * sounds, 4 share, 6 info, 11 download and play, 12 queue download, 13 cancel download, 14 and
     * 15 play, 16 pause, 17 stop, 18 reset progress, 19 delete the cached file. Unknown groups and
     * NO_POSITION ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        int group;
        boolean handled = true;

        if (id != RecyclerView.NO_POSITION)
        {
            group = item.getGroupId();

            switch (group)
            {
                case 1:
                {
                    if (mRingtoneMenuEnabled)
                    {
                        // Write-settings permission is checked before storage; when missing, the
                        // settings screen comes first and onActivityResult continues the chain.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, id);
                        }
                        else
                        {
                            requestSettingsPermission(1, id);
                        }
                    }

                    break;
                }

                case 2:
                {
                    if (mNotificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, id);
                        }
                        else
                        {
                            requestSettingsPermission(2, id);
                        }
                    }

                    break;
                }

                case 3:
                {
                    if (mAlarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, id);
                        }
                        else
                        {
                            requestSettingsPermission(3, id);
                        }
                    }

                    break;
                }

                case 4:
                {
                    if (mShareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (mPlaylist != null)
                        {
                            AudioItem track = mPlaylist.getItem(id);

                            if (track != null)
                            {
                                // The share text for a row is describeItem's output, with the app
                                // name as fallback.
                                String info = describeItem(track);

                                if (info.length() == 0)
                                {
                                    // Fall back to the name of the stream
                                    info = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                                }

                                // Create a share intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                // We're just sharing text
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                            }
                            else
                            {
                                Toast
                                    .makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                    )
                                    .show();
                            }
                        }
                        else
                        {
                            Toast
                                .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                case 6:
                {
                    if (mPlaylist != null)
                    {
                        AudioItem audioItem = mPlaylist.getItem(id);

                        if (audioItem != null)
                        {
                            // The item is stored before showDialog(3), whose onPrepareDialog
                            // starts the lookup for it.
                            mPendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                case 11:
                {
                    // Download the item and play it when ready
                    if (mPlaylist != null)
                    {
                        AudioItem cacheItem = mPlaylist.getItem(id);

                        if ((cacheItem != null) && cacheItem.isDownloadable() &&
                            !cacheItem.type.isLiveStream())
                        {
                            // Download-and-play builds a PendingIntent that later starts
                            // AudioService with this track's index, playlist id, manager prefix,
                            // title and a nested PendingIntent that reloads the playlist file.
                            // Fresh request codes from IdGenerator keep these PendingIntents from
                            // being matched to earlier ones with equal intents.
                            int requestId = IdGenerator.next();
                            String title = cacheItem.title;
                            Intent playIntent = new Intent(
                                "com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                            if (mPlaylist != null)
                            {
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID",
                                    mPlaylist.id);
                            }

                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio102455_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty())
                            {
                                playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio102455_PlaylistManager.createLoadIntent(this,
                                "Audio102455_playlist.json");
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestId,
                                playIntent, 0);

                            if (autoplayIntent != null)
                            {
                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD intent carries the URI, the autoplay flag and the
                                // PendingIntent.
                                if (mCacheService != null)
                                {
                                    mCacheService.download(cacheItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                        "com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obvavik.shelat.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                    intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio102455");
                            }
                            else
                            {
                                Toast
                                    .makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                    )
                                    .show();
                            }
                        }
                    }

                    break;
                }

                case 12:
                {
                    // Queue the item for download
                    if (mPlaylist != null)
                    {
                        AudioItem cacheItem = mPlaylist.getItem(id);

                        // Queuing applies only to downloadable items that are not live streams;
                        // the bound service is used when available.
                        if ((cacheItem != null) && cacheItem.isDownloadable() &&
                            !cacheItem.type.isLiveStream())
                        {
                            if (mCacheService == null)
                            {
                                Intent intent = new Intent(
                                    "com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                mCacheService.download(cacheItem.uri);
                            }
                        }
                    }

                    break;
                }

                case 13:
                {
                    // Cancel a download
                    if ((mPlaylist != null) && (mCacheService != null))
                    {
                        // Cancelling needs the bound cache service; without it the action does
                        // nothing.
                        AudioItem cacheItem = mPlaylist.getItem(id);

                        if (cacheItem != null)
                        {
                            mCacheService.cancelDownload(cacheItem.uri);
                        }
                    }

                    break;
                }

                case 14:
                case 15:
                {
                    // Both groups play the row's track and log a play event.
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio102455");
                    break;
                }

                case 16:
                {
                    // Pause the item if this playlist is playing it
                    if ((mPlayerService != null) && (mPlaylist != null)
                        && mPlaylist.matches(mPlayerService.getPlaylist()) && mPlaylist.isCurrentIndex(id))
                    {
                        // Pause acts only when the service is playing this list and the row is its
                        // current item; other rows are ignored, and stop below uses the same rule.
                        mPlayerService.startPosition = 0;
                        mPlayerService.setAutoResume(false);
                        startService(
                            new Intent(
                                mPlayerService.getPauseAction(),
                                null,
                                this,
                                mPlayerService.getClass()
                            )
                        );
                    }

                    break;
                }

                case 17:
                {
                    // Stop the item if this playlist is playing it
                    if ((mPlayerService != null) && (mPlaylist != null)
                        && mPlaylist.matches(mPlayerService.getPlaylist()) && mPlaylist.isCurrentIndex(id))
                    {
                        mPlayerService.startPosition = 0;
                        mPlayerService.setAutoResume(false);
                        startService(
                            new Intent(
                                mPlayerService.getStopAction(),
                                null,
                                this,
                                mPlayerService.getClass()
                            )
                        );
                    }

                    break;
                }

                case 18:
                {
                    // Forget the saved progress of the item
                    if ((mPlayerService != null) && (mPlaylist != null))
                    {
                        boolean itemChanged = false;

                        // Resetting the current item also seeks the player to 0; any other row
                        // only has its stored progress zeroed, which needs the cache service. The
                        // rows redraw only when something changed.
                        if (mPlaylist.matches(mPlayerService.getPlaylist()) && mPlaylist.isCurrentIndex(id))
                        {
                            mPlayerService.startPosition = 0;
                            mPlayerService.setAutoResume(false);
                            mPlayerService.seekTo(0);

                            if (mCacheService != null)
                            {
                                mCacheService.setProgress(mPlaylist.getUri(id), 0);
                            }

                            itemChanged = true;
                        }
                        else if (mCacheService != null)
                        {
                            mCacheService.setProgress(mPlaylist.getUri(id), 0);
                            itemChanged = true;
                        }

                        if (itemChanged)
                        {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19:
                {
                    // Delete the cached file of the item
                    if (mPlaylist != null)
                    {
                        AudioItem cacheItem = mPlaylist.getItem(id);

                        if (cacheItem != null)
                        {
                            // Deletion works with or without a bound cache service, by direct call
                            // or by a DELETE intent.
                            if (mCacheService == null)
                            {
                                Intent intent = new Intent(
                                    "com.obvavik.shelat.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                mCacheService.deleteDownload(cacheItem.uri);
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    // Unrecognised groups return the base class's answer directly.
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Background sync task, cancelled and cleared in onStop.
     */
    private CacheSyncTask mCacheSync;

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; otherwise the tapped track
     * plays and a play event is logged.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            // Invalid adapter position
            return;
        }

        // Play directly from this screen
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio102455");
    }

    /**
     * Builds the long-press menu for a valid row: each item id is the row position and each group
     * id the action that onContextItemSelected dispatches on. The info entry needs a non-null
     * item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;

        if (mPlaylist != null && mPlaylist.isValidIndex(position))
        {
            item = mPlaylist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu
                    .add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                    );
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (mRingtoneMenuEnabled && hasTelephony())
            {
                // For telephony add support for ringtone
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (mNotificationMenuEnabled)
            {
                menu
                    .add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                    );
            }

            if (mAlarmMenuEnabled)
            {
                menu
                    .add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                    );
            }

            if (mShareMenuEnabled)
            {
                menu
                    .add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share
                    );
            }
        }
    }

    // Sync the cache list with the playlist.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The owning activity whose playlist and services are read from the background thread; it
         * must be set before execute.
         */
        Audio102455 activity;

        /**
         * Reconciles cache entries for every playlist item with the files on disk and the player's
         * state, returning whether any entry changed so onPostExecute redraws the list. Each loop
         * stops early once the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            String url;
            int count;
            boolean wifi;
            boolean dataAvailable;
            boolean match;
            boolean playing;
            AudioItem current;
            AudioItem firstItem;
            CacheItem cacheItem;
            boolean changed = false;

            // Nothing is done without both a playlist and the cache service, and the result is
            // then false.
            if ((activity.mPlaylist != null) && (activity.mCacheService != null))
            {
                wifi = NetworkState.isWifi();
                dataAvailable = NetworkState.isOnline();

                if (activity.mPlayerService != null)
                {
                    // The player's current item counts only when the service plays this list;
                    // otherwise each row is compared with AudioItem.empty().
                    match = activity.mPlaylist.matches(activity.mPlayerService.getPlaylist());

                    if (match)
                    {
                        current = activity.mPlayerService.getCurrentItem();
                    }
                    else
                    {
                        current = AudioItem.empty();
                    }

                    count = activity.mPlaylist.size();

                    for (int ii = 0; (ii < count) && !isCancelled(); ii++)
                    {
                        firstItem = activity.mPlaylist.getItem(ii);

                        if (firstItem != null)
                        {
                            url = firstItem.uri;
                            playing = firstItem.isSameTrack(current);

                            if (activity.mCacheService.hasItem(url))
                            {
                                cacheItem = activity.mCacheService.getItem(url);

                                if (cacheItem.pinned)
                                {
                                    // Items marked to keep must still have their file
                                    if (!(wifi && activity.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        activity.mCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned downloaded entry is confirmed as downloaded only
                                    // on Wi-Fi with its file present; otherwise it is reset to
                                    // NONE. Both outcomes count as a change.
                                    if (wifi && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        activity.mCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.mCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // state comes from the cacheItem fetched before the updates above,
                                // so changes made in this iteration are not seen.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading once data is available, if the
                                // item is downloadable and not a live stream.
                                if (dataAvailable && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Queued items can be downloaded now that data is available
                                    if (firstItem.isDownloadable() && !firstItem.type.isLiveStream())
                                    {
                                        activity.mCacheService.download(firstItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING))
                                    && (!match || !playing))
                                {
                                    // Only the player's current item can be playing
                                    activity.mCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Reflect the player state on its current item
                            if (match && playing)
                            {
                                // The current item of this list mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused; in any other player
                                // state the item is skipped.
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;

                                if (activity.mPlayerService.isPlaying())
                                {
                                    if (activity.mPlayerService.isStreaming())
                                    {
                                        cacheService = activity.mCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheService = activity.mCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.mPlayerService.isPaused())
                                    {
                                        continue;
                                    }

                                    cacheService = activity.mCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service only the file checks run: a pinned entry on Wi-Fi
                    // with its file is left alone, any other pinned entry is marked not
                    // downloaded, and an unpinned entry is checked only if it is DOWNLOADED.
                    count = activity.mPlaylist.size();

                    for (int ii = 0; (ii < count) && !isCancelled(); ii++)
                    {
                        firstItem = activity.mPlaylist.getItem(ii);

                        if (firstItem != null)
                        {
                            url = firstItem.uri;

                            if (activity.mCacheService.hasItem(url))
                            {
                                cacheItem = activity.mCacheService.getItem(url);

                                if (cacheItem.pinned)
                                {
                                    if (wifi && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.mCacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (wifi && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        activity.mCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.mCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.mPlaylist != null)
            {
                AudioCacheService cacheService = activity.mCacheService;
            }

            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        /**
         * Runs on the UI thread; rows redraw only when the task was not cancelled and some entry
         * changed.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // If the cache state changed update the display
            if (!isCancelled() && changed && (activity.mRecyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
