/*
 * Shows one audio playlist as a list with transport, seek, shuffle and repeat controls, and plays
 * it through a bound AudioService while a bound AudioCacheService tracks local copies. The
 * playlist is either built from resource arrays in onCreate or requested from the
 * Audio77653_PlaylistManager service, whose results arrive as local broadcasts and are read from
 * that manager's static current playlist. Playing a track pushes the activity's playlist into the
 * service; on connect, the activity adopts the service's list when the two match.
 * AudioServiceReceiver updates the controls only while the service holds a matching list. onStart
 * binds both services and registers the receivers, and onStop saves, unbinds and unregisters them.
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
 * Serves as the click listener for the transport buttons wired in onCreate, and as the row-click
 * and context-menu callback that PlaylistAdapter receives in refreshList, so user input on the
 * list and controls lands in methods of this class.
 */
public class Audio77653 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Returned as the analytics activity type, and lower-cased by getEventName into audio_event.
     */
    protected static final String EVENT_TYPE = "Audio";
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it the string material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last background swatch from onToolbarSwatchReady, painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether updateSeekBar and the
     * receiver may overwrite or blank the title.
     */
    private String statusText;
    /**
     * Playback service reference, set in onServiceConnected and cleared only in onDestroy; until
     * the first connection it is null, so nearly every caller checks it first.
     */
    private AudioService audioService;
    /**
     * Non-null while registered: created and registered in onStart, unregistered and nulled in
     * onStop, so a second onStart does not register it twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set true when the cache service connects, and false on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * Cache service reference. When it is null, download, delete and download-then-play actions
     * fall back to intents sent to AudioCacheService, and localFileExists reports false.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers the three receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2) and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's text; showTrackInfo resets it to 0 for
     * each new lookup, and it is restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * Strings shown by the track info dialog. All six are saved and restored with instance state,
     * so the dialog can be refilled after a configuration change.
     */
    String trackTitleInfo;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Multi-line stream status text built in showTrackInfo; when no stream data was fetched it is
     * empty, and that hides the section in the dialog.
     */
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info lookup is under way. It is parcelled into instance state so that, after
     * recreation, preparing dialog 3 again starts the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled or in onDestroy,
     * and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because the stream lookup's error callback writes it while the UI thread reads it
     * in isNewHtml. It holds the URI of the last stream whose status page could not be used.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports the track arrays as expandable. It decides whether
     * onCreate loads through the manager, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection plays track 0. onCreate clears it, and
     * both consumers reset it after use.
     */
    private boolean playFromStartPending;
    /**
     * Set when the activity retains a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu; null until onCreateOptionsMenu finds it, and null again
     * when no refresh is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that was made before the menu item existed;
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable, and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen; its OK button or a cancel clears
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this activity lists and controls. After onServiceConnected it may be the very
     * object the service holds, so index and mode changes made here then reach the service as
     * well.
     */
    private Playlist playlist;
    private MetadataTask trackInfoTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, -1 until onCreate resolves it; used to build the fallback share
     * text.
     */
    int appNameResId = -1;
    /**
     * Both fields are -1 when no sound-setting request is pending. pendingRequestCode holds the
     * sound type 1, 2 or 3 and pendingTrackIndex holds the playlist index, carried across the
     * permission dialogs and their results.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast for every message.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. It starts at the same fixed value as dimColor, and
     * applyToolbarColors replaces both.
     */
    private int highlightColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from the toolbar theme's secondary
     * text colour.
     */
    private int dimColor = -536870913;
    /**
     * serviceBound turns true only when the connection arrives, while serviceBinding marks a bind
     * already requested. onStart binds only when both are false, and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Enable flags for the context menu entries and the share action; all of them start true, and
     * nothing here changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blinker tick applies to the current time label.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread; the task callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 when no display was available.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by onServiceConnected or by refreshList, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder. On connect it refreshes the seek bar, resumes blinking for
     * a paused matching playlist, reconciles the activity's and the service's playlists, runs any
     * pending auto-play, and then repaints the shuffle and repeat indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the null checks below allow for its
            // reference yielding no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before any playlist swap, so the controls first reflect whatever the service
            // was already doing.
            updateSeekBar();
            // A paused service that holds this playlist gets a blinking time, just as after a
            // Paused broadcast.
            if ((audioService != null) &&
                    (isCurrentPlaylistPlaying()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (theBlinker != null) {
                    theBlinker.start();
                }
            }
            // Nothing below runs without a playlist, so a connection that arrives before the
            // playlist loads leaves autoPlayTrack and playFromStartPending for refreshList.
            if ((playlist != null) &&
                    (audioService != null)) {
                // Connect to the current playlist.
                Playlist current = audioService.getPlaylist();
                // There are three outcomes. A non-empty service list that matches ours is adopted.
                // A non-empty one that does not match is left alone. A missing or empty one is
                // replaced by ours.
                if ((current != null) &&
                        (current.size() != 0)) {
                    // Use the existing playlist.
                    if (playlist.matches(current)) {
                        // Adopting the service's object means that the list shown, its current
                        // index and its order are those of the playback in progress.
                        playlist = current;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Update the recycler view.
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // Set the new playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit auto-play index wins over play-from-start. Both flags are cleared so
                // that a later refreshList does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStartPending = false;
                } else if (playFromStartPending) {
                    playTrack(0);
                    playFromStartPending = false;
                }
            }
            // The icons come from getShuffleMode and getRepeatMode, which read the stored
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder and, once connected, selects the cache files this
     * activity uses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Calls switchToCache with the shared audio_cache.dat name first, and then
            // requestMergeAndDelete with this activity's own Audio77653_cache.dat name.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio77653_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    // Makes the current time flash while playback is paused.
    private Blinker theBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick inverts the label's visibility, so blinking can stop with the time hidden;
            // resetTrackTimeView forces it visible again after stopping the blinker.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and time once, then posts itself again one second later for as long
     * as the service reports playing. The chain ends by itself on the first tick after playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // With no service there is no position to show, and the chain ends here.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is shown as 0:00 rather than being formatted.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the listening_to string filled with the title, any album,
     * artist and year in parentheses, and the URI for items with a URL. Example: title Song, no
     * album, artist Band and year 1999 give Song (Band, 1999). An item with no title falls back to
     * its URI alone, and a null item or an empty URI gives an empty fill-in.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) &&
                (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if ((album != null) &&
                    (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((artist != null) &&
                    (artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((year != null) &&
                    (year.length() > 0)) {
                    hasYear = true;
                }
                // The parenthesised part appears only if at least one of album, artist and year is
                // non-empty. Comma-space separators go only between the parts that are present, so
                // an album A and year 2001 with title T give T (A, 2001).
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                message = title;
                // Items with a URL get their URI after a space, for example Song (Band) followed
                // by the URI.
                if (item.hasUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    // Append the file name as well.
                    message += item.uri;
                }
            } else {
                // Without a title, only a non-empty URI is used.
                String fileName = item.uri;
                if ((fileName != null) &&
                    (fileName.length() > 0)) {
                    message = item.uri;
                }
            }
        }
        // The result always passes through the listening_to format, even when message is empty.
        return getString(R.string.listening_to, message);
    }

    /**
     * Sets the track at position as ringtone (type 1), notification (2) or alarm (3) once external
     * storage write permission is held. The type doubles as the permission request code. Both
     * arguments are parked in the pending fields first, so the rationale dialog and
     * onRequestPermissionsResult can finish the job later. If permission is already granted, it
     * calls setSound at once and clears the pending fields.
     */
    private void setSoundWithPermission(final int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the request waits for the user. OK
            // requests the permission using the stored code, while Cancel, any other button or
            // dismissing the dialog clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio77653.this,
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
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // When no rationale is needed, it requests directly. The answer arrives in
            // onRequestPermissionsResult, which reads pendingTrackIndex because only the type
            // travels as the request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // The permission was granted.
        switch (type) {
            case 1:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
            // Any type other than 1, 2 or 3 sets nothing, but still clears the pending state
            // below.
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved Audio77653_playlist.json, passing a
     * maximum age in milliseconds. The outcome arrives later at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes a day or 0, and onRestart passes 24
     * * 3600 * 1000 = 86,400,000, which is also one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent playListIntent = new Intent("com.obvavik.shelat.Audio77653.PlaylistManager.action.LOAD",
                                           null,
                                           this,
                                           Audio77653_PlaylistManager.class);
        playListIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio77653_playlist.json");
        playListIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playListIntent);
    }

    /**
     * Stores the lookup results for the track info dialog and shows it. The pending task and item
     * are cleared at once, before the UI work is posted to the handler, so a save or cancel that
     * arrives in between no longer sees a lookup in flight. The posted runnable then removes
     * progress dialog 3 and shows dialog 2.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        // TrackInfo2.empty() is compared by reference, so only that exact object,
                        // or null, selects the plain-title branch with no stream text.
                        if ((info != null) &&
                                (info != TrackInfo2.empty())) {
                            String EOL = System.getProperty("line.separator");
                            String title = info.getSongTitle();
                            // When the stream supplies a song title, the dialog title becomes the
                            // item title, a blank line and the song title, for example Morning
                            // Show, two line separators, then Live Song. Otherwise it is the item
                            // title alone.
                            if (title.length() > 0) {
                                title = item.title + EOL + EOL + info.getSongTitle();
                            } else {
                                title = item.title;
                            }
                            trackTitleInfo = title;
                            // The status lines follow: online or offline according to whether
                            // status is non-zero, then listeners, peak, maximum and bitrate, each
                            // on its own line.
                            title = getString(info.status != 0 ?
                                              R.string.metadata_status_online :
                                              R.string.metadata_status_offline);
                            title += EOL +
                            getString(R.string.metadata_current_listeners,
                                      info.currentListeners,
                                      info.uniqueListeners);
                            title += EOL +
                            getString(R.string.metadata_peak_listeners,
                                      info.peakListeners);
                            title += EOL +
                            getString(R.string.metadata_max_listeners,
                                      info.maxListeners);
                            title += EOL +
                            getString(R.string.metadata_bitrate,
                                      info.bitrate);
                            trackShoutcast = title;
                        } else {
                            trackTitleInfo = item.title;
                            trackShoutcast = "";
                        }
                        // Artist, album and year are always cleared here; onTrackInfo sets a
                        // tagged track's afterwards.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        // The description comes from the playlist item, not from the lookup, so it
                        // shows whether or not stream data arrived.
                        trackDescription = item.description;
                        // Scroll back to the top.
                        trackInfoScrollY = 0;
                        // Set before showDialog, so that onPrepareDialog fills in the fields.
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Tints the shuffle button by mode. SEQUENTIAL and any other value restore the shuffle icon in
     * the dim colour, while SHUFFLE keeps the current icon and applies the highlight colour. If
     * the button is missing, nothing happens.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and, separately, to the service's
     * playlist. It then updates the icon, stores the mode under PLAYLIST_MODE and toasts the text
     * if there is any. Menu selections pass null text, so only the toolbar button toasts.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the list right away; SEQUENTIAL only changes the mode
            // field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            // Set the audio service playlist shuffle mode.
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports an order
                // different from ours. If the two already agree, it is left alone, so they keep
                // one order.
                boolean shuffle = true;
                // Don't re-shuffle an already shuffled list.
                if (playlist != null) {
                    shuffle = !audioPlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Picks the repeat icon and tint by mode. OFF dims the plain icon, ONE_TRACK shows the
     * repeat-one icon highlighted, ALL_TRACKS shows the plain icon highlighted, and any other
     * value dims the plain icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first and then to the activity's playlist. It repaints
     * the icon, stores the mode under REPEAT_MODE and toasts any text. The toolbar button cycles
     * through modes with this method, while the options menu calls it only when a playlist exists.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String text) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Shows an OK/Cancel dialog in which both buttons share one listener, which must tell them
     * apart by the which argument. The cancel listener covers the back key and taps outside the
     * dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons, with pause only when animate is true and
     * the service holds this playlist. Callers pass the service's playing flag or a constant
     * derived from the state. The button references are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean animate) {
        boolean showPause = false;
        if (animate && isCurrentPlaylistPlaying()) {
            showPause = true;
        }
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
     * False whenever the cache service is unbound or the name is null or empty; otherwise it
     * checks for the file at the path the cache service gives for that name.
     */
    private boolean localFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * True only for a non-null URI that differs from the last one whose status page failed.
     * Example: after a failure for stream U, lastBadHtml is U, so preparing dialog 3 for U again
     * skips the download and shows the title alone.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Called when settings may not be written. It parks the request, and on OK opens the system
     * write-settings screen for this package with request code 50; onActivityResult then checks
     * the outcome and re-enters setSoundWithPermission. Cancel or dismissing the dialog clears the
     * pending fields.
     */
    private void setSettingsWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    // Open the specific settings page corresponding to the setting for the application.
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvavik.shelat"));
                                startActivityForResult(intent, 50);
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
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist. If the service holds no
        // list, the new one is handed over as it is.
        if ((audioService != null) &&
            (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The callers shown have already stored newPlaylist in the playlist field, so this
                // compares the service's list with the new one. When they differ but still match,
                // the new list inherits the service's current track; a list that does not match at
                // all is not handed over.
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if its item is the same as the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first by item and then by URI. Example: index 4 holds a different item
                    // and the current item sits at 6 in the new list, so 6 becomes the new current
                    // index. A result of -1 leaves the new list's index untouched.
                    int index = current.getCurrentIndex();
                    if ((index == -1) ||
                        (!AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list. This runs whenever the
                // service has a list and the match check did not return early.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text; otherwise it reuses one Toast, created on first use.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Derives the highlight and dim tints and paints the transport controls with them. A
     * titleAccent of -1 means use the toolbar theme's primary text colour; any other value is used
     * as given. The dim colour starts as the highlight and becomes the theme's secondary text
     * colour, with the highlight passed as its fallback. The shuffle and repeat indicators are
     * dimmed here, whatever their mode, until updateShuffleIcon or updateRepeatIcon runs.
     */
    private void applyToolbarColors(int titleAccent) {
        if (titleAccent == -1) {
            // Compute the color from this activity's assigned
            // toolbar theme color.
            int highlightThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme sets no toolbar theme, so highlightColor keeps
            // its previous value.
            if (highlightThemeID != 0) {
                highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, highlightThemeID));
            }
        } else {
            // Use the computed color passed in.
            highlightColor = titleAccent;
        }
        dimColor = highlightColor;
        // Derive the dim color from the toolbar theme.
        int dimThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (dimThemeID != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, dimThemeID), highlightColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(highlightColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(highlightColor);
        }
        ImageView skipPrevious = (ImageView) findViewById(R.id.prev);
        if (skipPrevious != null) {
            skipPrevious.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView skipNext = (ImageView) findViewById(R.id.next);
        if (skipNext != null) {
            skipNext.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(highlightColor);
        }
    }

    /**
     * Sends the item at itemIndex to SetRingtoneService as the given RingtoneManager type, after
     * several checks that each end in a long toast. External storage must be mounted, a playlist
     * and a valid item must exist, live streams are refused, and ringtones need telephony. Results
     * come back as broadcasts to SetRingtoneReceiver.
     */
    private void setSound(int itemIndex, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                // A live stream is rejected first, whatever the type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only allow setting as ringtone with telephony. Notification and alarm
                // should work without telephony.
                if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist folder and the type are all that the service receives.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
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
     * Makes trackIndex current in the activity's playlist, hands that playlist to the service and
     * starts the service's play action with the index. The item is fetched through the adapter,
     * which must already be set; without an item or a service, nothing is sent. If no bind is in
     * place, the same intent is used to bind; otherwise the seek bar is refreshed straight away.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Change the track.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if ((item != null) &&
            (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar treat the title as unset and fill
            // in the service's now-playing text.
            trackTitleView = null;
            // serviceBinding is marked before binding so that onStart will not bind a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the view up on first use and then reuses it; does nothing if the layout has no such
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives audio_event, built from the lower-cased EVENT_TYPE.
     */
    private static String getEventName() {
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass only the three types below.
     */
    private String getSoundName(int type) {
        int resID;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resID = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resID = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resID = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resID);
    }

    /**
     * Records the text in statusText before touching the view, so saved state and later title
     * checks see it even when the view is absent. onStop nulls the cached view, which forces a
     * fresh lookup.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Reloads the playlist from its sources to pick up new content.
    private void expandPlaylist() {
        // Builds an empty playlist with the same id, source, modes and owner as onCreate's
        // resource playlist, and registers it as the manager's current playlist. It then sends
        // EXPAND with the four track arrays, and the manager saves after expanding. The spinner
        // stays until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it.
        Intent playListIntent = new Intent("com.obvavik.shelat.Audio77653.PlaylistManager.action.EXPAND",
                                      null,
                                      getApplicationContext(),
                                      Audio77653_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The id comes out as Audio77653/playlist_30, the same literal that onCreate uses.
        String prefix = "Audio77653";
        prefix += "/";
        builder.id = prefix + "playlist_30";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist playList = builder.build();
        // Set before startService, so it is in place before the service can handle the intent.
        Audio77653_PlaylistManager.setCurrentPlaylist(playList);
        playListIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio77653_track_files);
        playListIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio77653_track_titles);
        playListIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio77653_track_descriptions);
        playListIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio77653_track_types);
        playListIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio77653_playlist.json");
        playListIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playListIntent);
        showRefreshAction();
    }

    /**
     * Shows the activity's playlist, creating the adapter on first use and otherwise swapping its
     * playlist, then scrolls back to the saved position. With a playlist and a bound service it
     * also consumes a pending auto-play; without a service, the flags wait for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio77653));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) &&
            (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on a different playlist. A service paused on this playlist is
                // left alone, and one that is playing anything is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending it returns early, since the flag reset below would change
                // nothing.
                if (!playFromStartPending) {
                    return;
                }
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            playFromStartPending = false;
        }
    }

    /**
     * Preferences file shared under the name com.obvavik.shelat.AudioActivity, holding the
     * PLAYLIST_MODE and REPEAT_MODE keys. It is separate from getPreferences, which is private to
     * this activity class and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the stored mode. Because loadRepeatMode defaults to OFF, it returns null only if
     * getPrefs does, so the playlist and service fallbacks run only in that case. A stored name
     * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Uses the same order as getRepeatMode: the stored PLAYLIST_MODE first, defaulting to
     * SEQUENTIAL, then the playlist, the service and finally SEQUENTIAL, but only if the
     * preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the stored listIndex, or to 0 if none was saved; called after each refreshList.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition gives
     * -1, for example on an empty list. It also stores the player state name and the current track
     * when a playlist exists. Nothing is saved without a layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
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
    }

    /**
     * True whenever the service holds a playlist matching ours, whether it is playing, paused or
     * stopped. Callers use it to decide whether service events and controls apply to this list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below VERSION_CODES.M the answer is always true; from M on, it comes from
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reports telephony unless the phone type is PHONE_TYPE_NONE; if no TelephonyManager is
     * available, it still answers true.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, which means mounted with read
     * and write access.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with the progress layout. Before the menu exists, it sets
     * startProgressPending instead, so onCreateOptionsMenu can apply the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any pending spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Reads the seek bar view again on every call and fills the controls from the service. When
     * the service holds this playlist, it enables seeking, sets the maximum to the duration, shows
     * the position and total (0:00 for -1), may set the title, starts the one-second updater while
     * playing, installs the seek listener and syncs the buttons. Otherwise it resets the times to
     * 0:00 and the title to no_track, stops the blink and redraws the list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) &&
                (isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Set the track title.
                    if ((trackTitleView == null) || (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                        // The service's text replaces the title only if the view was not cached
                        // yet, nothing was shown, or no_track is shown, so other text already
                        // shown, such as an error message, is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeStr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    // timeStr is reused for the total, so it is reset to 0:00 before the duration
                    // is checked.
                    timeStr = "0:00";
                    int totalPosition = audioService.getDuration();
                    if (totalPosition != -1) {
                        timeStr = TimeFormatter.format(totalPosition);
                    }
                    setTotalTimeText(timeStr);
                    // Start the updater if playing.
                    if (audioService.isPlaying()) {
                        // Starts a new updater chain; each chain posts itself again while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // The totals are not available yet.
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek; progress set by the updater or by broadcasts
                            // arrives with fromUser false and is ignored. The label follows the
                            // drag even when the service holds another playlist, but the seek is
                            // skipped then.
                            if ((fromUser) &&
                                (audioService != null)) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekbar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekbar) {
                        }
                    }
                );
                // The pause button shows only while the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                // Reset the UI.
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTrackTimeView();
                // Redraws the rows so they re-read item state with no current playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the activity's playlist as the manager's current one, then asks the manager to save
     * it to Audio77653_playlist.json. It is used after a load and in onStop.
     */
    private void savePlaylist() {
        Intent playListIntent = new Intent("com.obvavik.shelat.Audio77653.PlaylistManager.action.SAVE",
                                      null,
                                      this,
                                      Audio77653_PlaylistManager.class);
        playListIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio77653_playlist.json");
        Audio77653_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playListIntent);
    }

    /**
     * Acts only when both the blinker and the time view exist. Blinking may have stopped on an
     * invisible label, so visibility is forced back on.
     */
    private void resetTrackTimeView() {
        if ((theBlinker != null) &&
            (currentTimeView != null)) {
            theBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the row plays
     * and a Play event is logged.
     */
    @Override
    public final void onItemClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        playTrack(itemPosition);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio77653");
    }

    /**
     * Builds the row menu with group ids that onContextItemSelected dispatches on: 6 track info, 1
     * ringtone (only with telephony), 2 notification, 3 alarm and 4 share. Every entry uses the
     * row position as its item id, which is how the handler learns the row. Nothing is added for
     * an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            // The header uses the item title, and the track info entry needs an item to look up.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position,
                        0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio77653_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // This is not a detail activity from within the app.
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                               "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 marks the return from the write-settings screen opened by
     * setSettingsWithPermission. If writing is now allowed and a request is parked, it resumes
     * through setSoundWithPermission, which may still ask for storage permission; otherwise the
     * parked request is dropped. super sees the result in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                    (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the toolbar buttons. Play pushes the activity's playlist to the service and
     * starts its current index, or 0 with no playlist. Previous and next go to the service when it
     * holds this playlist; otherwise they only move this playlist's cursor and redraw. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Unlike playTrack, this path neither binds the service nor turns off
                    // auto-resume; it acts only once a service reference exists.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    // getCurrentIndex may give -1 when nothing is current, and that value is sent
                    // as it is.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio77653");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                break;
            case R.id.indicator_shuffle:
                // The current mode comes from preferences, so the toggle follows whatever was last
                // stored.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                     getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                     getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                        getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                        getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                        getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * The item id carries the row position. An id of -1 belongs to menus not built by
     * onCreateItemContextMenu and goes to super, and the group id picks the action. Handled groups
     * return true even when their checks meant that nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean refresh = false;
        int groupID = item.getGroupId();
        switch (groupID) {
            // Groups 1 to 3 first make sure settings may be written, through
            // setSettingsWithPermission, and then that storage permission is held, through
            // setSoundWithPermission, with the group number as the sound type.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        setSettingsWithPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        setSettingsWithPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        setSettingsWithPermission(3, position);
                    }
                }
                break;
            // Shares describeTrack's text as plain text, falling back to the app name in
            // listening_to.
            case 4:
                Intent shareIntent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String message = describeTrack(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                            AppUtils.getAppName(this,
                                                           appNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Parks the item and shows progress dialog 3, whose onPrepareDialog starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Download, then play. It builds a PLAY intent for AudioService carrying the position,
            // playlist id, manager action prefix, title and a PendingIntent that reloads the
            // playlist, and wraps it in a PendingIntent. That goes to the cache service's
            // download, or, when the cache service is unbound, to a DOWNLOAD intent with AUTOPLAY
            // set. Live streams and items that are not downloadable are skipped.
            case 11:
                // Download, then play.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) &&
                        (track.isDownloadable() &&
                        (!track.type.isLiveStream()))) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct.
                        // PendingIntent.getService returns the existing one when the request code
                        // and intent match, so a fixed code would let one download's play intent
                        // stand in for another's.
                        int requestCode = IdGenerator.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio77653_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio77653_PlaylistManager.createLoadIntent(this,
                                                    "Audio77653_playlist.json");
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                                                  null,
                                                                  this.getApplicationContext(),
                                                                  AudioCacheService.class);
                                serviceIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio77653");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, through the bound cache service or a DOWNLOAD intent with AUTOPLAY
            // false.
            case 12:
                // Only download.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) &&
                        (track.isDownloadable() &&
                        (!track.type.isLiveStream()))) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(track.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13:
                // Cancel the download.
                if ((playlist != null) &&
                    (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both groups play the row as a tap would, and log a Play event.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio77653");
                break;
            // Pause here, and stop in group 17, act only when the service holds this playlist and
            // the row is its current track.
            case 16:
                // Pause.
                if ((audioService != null) &&
                    (playlist != null) &&
                    ((playlist.matches(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(position)))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stop.
                if ((audioService != null) &&
                    (playlist != null) &&
                    ((playlist.matches(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(position)))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Resets saved progress to 0. For the current track it also seeks the service to 0;
            // for other rows only the cache progress changes, which needs the cache service. The
            // list is redrawn only when something changed.
            case 18:
                // Reset the playback position.
                if ((audioService != null) &&
                    (playlist != null)) {
                    boolean isCurrent = ((playlist.matches(audioService.getPlaylist())) &&
                                         (playlist.isCurrentIndex(position)));
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else {
                        // Only update the client side.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the local copy through the cache service or, when it is unbound, through a
            // DELETE intent.
            case 19:
                // Delete the local copy.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteDownload(track.uri);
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
     * The control stub is inflated before the buttons inside it are looked up and wired. Saved
     * state is restored next, then the playlist is loaded through the manager or built from
     * resources, and finally the volume stream, ads, rotation and colours are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio77653_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout, instead of assigning
            // one.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // The key PendingPermissionType holds the track index and PendingRequestCode holds the
            // sound type. onSaveInstanceState writes the same fields under the same keys, so they
            // round-trip.
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A lookup that was in flight when the activity went away counts as pending track
            // info, which later makes the playlist load accept no cached age.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitleInfo = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title back before any service connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh launch, so recreation after rotation
            // does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playFromStartPending = false;
        // If the manager is idle, an expandable playlist is loaded through it, accepting a saved
        // copy up to one day old, or 0 while track info is showing or pending. Any other playlist
        // is built from the four resource arrays and listed at once. If the manager is busy, a
        // fresh launch recomputes expandability, and an expansion already in progress shows the
        // spinner.
        if (!Audio77653_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio77653_track_types,
                    R.array.Audio77653_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // DateUtils.DAY_IN_MILLIS is 86,400,000.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Playlists that are not expandable are built here, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio77653/playlist_30";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio77653_track_files,
                        R.array.Audio77653_track_titles,
                        R.array.Audio77653_track_descriptions,
                        R.array.Audio77653_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio77653_track_types,
                        R.array.Audio77653_track_files);
            }
            if (Audio77653_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors derive the tints from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Creates dialog 2, the track info view, whose OK button and cancel both clear
     * showingTrackInfo, and dialog 3, an indeterminate progress dialog whose cancel stops the
     * lookup. Filling them happens in onPrepareDialog, which runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
            break;
        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled. removeDialog then discards the
                        // cached dialog, so a later showDialog(3) builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // 3 is the index of the metadata lookup dialog.
                            removeDialog(3);
                        }
                    }
                }
            );
            dialog = pd;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and pins share as an action that is always shown, with its icon.
     * The refresh item is kept only when refreshNeeded, and any spinner requested before the menu
     * existed is applied to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (refreshNeeded) {
            // There may be a pending refresh.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops blinking, cancels any lookup and drops the service reference; the services were
     * already unbound in onStop.
     */
    @Override
    public void onDestroy() {
        theBlinker.stop();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the menu actions. Repeat items need a playlist and otherwise go to super. Shuffle
     * items apply the mode and still pass to super, because result is set to false. Share builds
     * its text from the service's now-playing text and URL, or from the playlist's current item,
     * or from the app name. Refresh saves the list position and expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
            break;
        case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;
        case R.id.share:
            String statusString = "";
            // With a loaded track, the service's text is used unless it is empty or no_track, and
            // the current item's URI follows it for items with a URL.
            if ((audioService != null) &&
                (audioService.hasTrack())) {
                String title = audioService.getNowPlayingText();
                if ((title != null) &&
                    (title.length() > 0) &&
                    (!title.equals(getString(R.string.no_track)))) {
                    statusString = getString(R.string.listening_to, title);
                }
                AudioItem track = audioService.getCurrentItem();
                if (track != null) {
                    if (track.hasUrl()) {
                        if (statusString.length() > 0) {
                            statusString += " ";
                        }
                        statusString += track.uri;
                    }
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    statusString = describeTrack(track);
                }
            }
            if (statusString.length() == 0) {
                statusString = getString(R.string.listening_to,
                        AppUtils.getAppName(this,
                                       appNameResId));
            }
            Intent intentShare = new Intent(android.content.Intent.ACTION_SEND);
            intentShare.setType("text/plain");
            intentShare.putExtra(android.content.Intent.EXTRA_TEXT, statusString);
            startActivity(intentShare);
            break;
        case R.id.refresh:
            // The position is saved first, so the refreshed list can return to it through
            // refreshList.
            saveListState();
            // Reload the playlist to check to see if there is new content.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio77653");
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        default:
            result = false;
            break;
        }
        // Handled items return true; anything left false is offered to super.
        if (result) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the list position on every pause, and clears the retain flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the view from the stored track strings and hides each section's heading,
     * rule and text when its value is empty. For dialog 3, starts the lookup for pendingItem: live
     * streams use StreamInfoTask2 unless their URI is the last bad one, assets use AssetInfoTask
     * on the opened file, and other items use StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) &&
                (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleText = "";
                    if ((trackTitleInfo != null) &&
                        (trackTitleInfo.length() > 0)) {
                        titleText = trackTitleInfo;
                    } else {
                        // An empty title shows the track_has_no_title string rather than a blank.
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(titleText);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) &&
                    (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) &&
                    (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) &&
                    (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) &&
                    (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) &&
                    (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Now we can scroll the text.
                        final ScrollView scroll =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted, so that the scroll runs after the view has handled the text
                            // change.
                            scroll.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                scroll.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Without a parked item there is nothing to look up, so the progress dialog is removed
            // and a toast is shown.
            if (pendingItem != null) {
                AudioItem track = pendingItem;
                if (track.type.isLiveStream()) {
                    // Only look up the stream metadata when the HTML is new.
                    if (isNewHtml(track.uri)) {
                        pendingItem = track;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public final void onDownloaded(TrackInfo2 info) {
                                showTrackInfo(track, info);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Only a missing or unusable status page is remembered; other
                                // errors leave lastBadHtml unchanged, so a later attempt tries
                                // again.
                                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask2 downloader = new StreamInfoTask2(listener);
                        pendingTask = downloader;
                        downloader.execute(track.uri);
                    } else {
                        // A URI that produced a bad status page before shows the title only, with
                        // no second download.
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = track;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // showTrackInfo posts its runnable first and clears artist, album and
                            // year. The runnable posted here runs after it on the same handler, so
                            // the tag values survive and dialog 2 is rebuilt to show them.
                            showTrackInfo(track, TrackInfo2.empty());
                            if (info != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            trackArtist = info.artist;
                                            trackAlbum = info.album;
                                            trackYear = info.year;
                                            removeDialog(2);
                                            showDialog(2);
                                        }
                                    }
                                );
                            }
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fileName = track.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Asset names are relative to the playlist folder when that is
                            // non-empty: folder music and URI a.mp3 open music/a.mp3.
                            if ((assetFolder != null &&
                                ("".equals(assetFolder) == false))) {
                                fileName = assetFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException ex) {
                            // A missing asset clears the lookup, and then, on the handler, shows a
                            // toast and removes the progress dialog.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            Toast.makeText(Audio77653.this,
                                                           R.string.local_track_not_found,
                                                           Toast.LENGTH_LONG).show();
                                            removeDialog(3);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Audio77653.this, R.string.unable_to_get_track_info,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * Each time the menu is shown, checks the shuffle and repeat submenu entries that match the
     * stored modes; a repeat mode with no matching case checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
            if (shuffleModeSubMenu != null) {
                item = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int type = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        type = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        type = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatModeSubMenu.findItem(type);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request raised by setSoundWithPermission. An empty result
     * array means the request was cancelled, and it counts as a refusal. The pending fields are
     * cleared in every case, including for codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingTrackIndex holds the playlist index of the chosen item, not a type. Request
        // codes 1–3 are the sound types set by setSoundWithPermission.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. Ads refresh, and the manager's stored status decides
        // whether to expand again or to load the saved list with a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            // Check the saved status.
            PlaylistStatus status = Audio77653_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Update the list.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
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
        // Retain for configuration changes and not process death.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending request, the lookup item when one is in flight, the last bad URI and all
     * track info fields. The dialog scroll offset is written only while the dialog is showing and
     * its view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingPermissionType", pendingTrackIndex);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) &&
                trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitleInfo);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * When no bind is done or under way, binds to AudioService with the START action and to
     * AudioCacheService. It registers each of the three local receivers only if it is not already
     * registered, and then refreshes the seek bar. Both binds share one flag, so onStop unbinds
     * both together.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) &&
            (!serviceBinding)) {
            // Bind to the audio service.
            serviceBinding = true;
            Intent playIntent = new Intent("com.obvavik.shelat.audio.action.START",
                                   null,
                                   this,
                                   AudioService.class);
            playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Listen for broadcasts from AudioService.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver,
                                                     audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                                                     ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                                                     playlistFilter);
            }
        }
        // Runs before the connection callback; onServiceConnected calls updateSeekBar again once
        // the service is there.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds both services, unregisters the receivers, and drops cached views so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio77653_PlaylistManager.isBusySaving(this)) {
            // Give the service an Intent to save state when stopping.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Disconnect from the audio service.
        if (serviceBound || serviceBinding) {
            // Both connections are released together because onStart binds them together.
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Paints the controls bar with the background swatch unless it is -1, then tints the controls
     * again with the title accent, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundSwatch, int titleAccent) {
        if (backgroundSwatch != -1) {
            toolbarColor = backgroundSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleAccent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout for the parent class's content-view hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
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
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's static
     * current playlist, apply the stored modes again, sync it into the service, list it again and
     * repaint the icons. LOADED also saves it and refreshes the seek bar and blink, while EXPANDED
     * hides the spinner. NOT_LOADED starts an expansion, SAVED is ignored, and ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Restore the saved playlist.
                boolean syncService = true;
                // Decided before the playlist field changes: the service receives the new list
                // directly only when it is bound and holds either no list or one that matches the
                // list shown before this load.
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                    (!audioService.getPlaylist().matches(playlist)))) {
                    syncService = false;
                }
                // Keep the current repeat and shuffle mode for the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes come from preferences first, so the last stored choice replaces
                // whatever the loaded list carried.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio77653_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load stores the list together with the current modes.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) &&
                            (isCurrentPlaylistPlaying()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (theBlinker != null) {
                            theBlinker.start();
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There was no saved playlist.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = true;
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                    (!audioService.getPlaylist().matches(playlist)))) {
                    syncService = false;
                }
                // Keep the current repeat and shuffle mode for the expanded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio77653_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvavik.shelat.Audio77653.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // The service sends a broadcast within the app itself.
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast while the service holds another playlist. STATE_CHANGED drives
         * the buttons, seek bar, time and blink according to the state and redraws the list;
         * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
         * shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Update UI if the playlist is playing.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name: NullPointerException for
                // null, and IllegalArgumentException otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                // Preparing shows the pause button straight away and zeroes the time while the
                // title switches to the service's text.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetTrackTimeView();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // On stop, a real title is blanked, while no_track is left in place so the empty
                // state keeps its label.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetTrackTimeView();
                    if ((statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;
                // updateSeekBar reloads the duration and title and starts the updater chain.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    resetTrackTimeView();
                    break;
                // Paused shows the play button and starts the time blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (theBlinker != null) {
                        theBlinker.start();
                    }
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the cached seek bar, which onStop clears; the time label
                // follows the bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped and a real title is shown blanks the title instead, matching the Stopped
                // handling.
                if ((text == null) ||
                    (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the local files and playback.
    @SuppressWarnings("ConstantConditions")
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; it must be assigned before execute, because doInBackground reads its
         * fields without a null check.
         */
        Audio77653 activity;

        /**
         * Runs off the UI thread and walks the activity's playlist against the cache service. With
         * a playback service it reconciles download flags, starts queued downloads when online,
         * stops stale playing states and marks the current track as playing, streaming or paused;
         * without one, it only reconciles download flags. Returns whether any cache entry changed,
         * and a cancel stops the loop between items.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean cacheChanged = false;
            if ((activity.playlist != null) &&
                (activity.audioCacheService != null)) {
                // Wi-Fi decides whether downloads are kept, while any connection is enough to
                // start queued ones.
                boolean wifiConnected = NetworkState.isWifi();
                boolean wifiFound = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean synced = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, every row is compared against
                    // AudioItem.empty(), so no row counts as the current track.
                    AudioItem current = synced ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentPlaying = item.isSameTrack(current);
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                // A pinned entry stays downloaded only with Wi-Fi and its file
                                // present; otherwise its downloaded flag is cleared.
                                if (cacheItem.pinned) {
                                    if (!(wifiConnected && activity.localFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && activity.localFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when any network is online, if
                                // they are downloadable and not live streams. Playing or streaming
                                // entries that are not the service's current track become STOPPED.
                                if (wifiFound && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() &&
                                        (!item.type.isLiveStream())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                           (state == CacheItem.CacheState.STREAMING)) &&
                                           ((!synced) || (!isCurrentPlaying))) {
                                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // mirror the service; a stopped service leaves it unchanged.
                            if ((synced) &&
                                (isCurrentPlaying)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the download flags are reconciled; continue
                    // skips entries that need no change, so they are not counted.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.pinned) {
                                    if (wifiConnected && activity.localFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.localFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Back on the UI thread, redraws the list only if the pass finished without being
         * cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
