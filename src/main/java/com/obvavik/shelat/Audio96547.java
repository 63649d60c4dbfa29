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
 * Acts as the click listener for the control-bar buttons wired in onCreate, and as both the
 * row-click and row-context-menu listener that PlaylistAdapter receives in refreshPlaylistView, so
 * one object routes user input on this screen to the playback service.
 */
public class Audio96547 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds -1 until onCreate resolves the app name resource through AppUtils. Both share actions
     * fall back to a listening_to message built from that name when no track text is available.
     */
    int appNameResId = -1;
    /**
     * The trackInfo fields hold the text of the track info dialog (id 2). showTrackInfo and the
     * tag callback in onPrepareDialog fill them, onPrepareDialog reads them to show or hide each
     * section, and onSaveInstanceState and onCreate carry them across recreation, so a dialog
     * restored after rotation shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured only while the dialog is
     * showing, reset to 0 for each new track, and reapplied after layout by a posted scrollTo.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Together with pendingTrackIndex, remembers a ringtone request while a permission prompt or
     * the system settings screen is open: 1 for ringtone, 2 for notification sound, 3 for alarm,
     * -1 for none. Both are saved across recreation and reset to -1 once the request is started,
     * refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the three
     * receivers below, so broadcasts from the services reach this screen only between those two
     * calls.
     */
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list shown in the recycler and handed to the service. It is null until the resource
     * builder in onCreate or a manager broadcast sets it, it is replaced on each loaded or
     * expanded list, and onServiceConnected may swap it for the service's own matching instance;
     * most callers test it for null.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after
     * onServiceDisconnected it can still hold the old reference; serviceBound is the flag that
     * follows the connection itself.
     */
    private AudioService audioService;
    private ServiceConnection playbackConnection;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private CacheSyncTask cacheTask;
    private MetadataTask infoTask;
    private Toast toast = null;
    /**
     * Tints for the control bar. Both start at the same value and are replaced by
     * applyThemeColors, where activeColor becomes the theme's secondary text color used on the
     * shuffle and repeat indicators.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and either onServiceDisconnected or onStop.
     * bindRequested covers the gap between calling bindService and the connection arriving, so
     * onStart and playTrackAt do not bind twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * playlistExpandable means the track list comes from Audio96547_PlaylistManager instead of
     * straight from resources; it enables saving in onStop and reloading in onRestart, and it sets
     * needRefreshAction, which keeps the refresh menu item. Both flags survive recreation in the
     * bundle.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu runs, and null again when the refresh item is removed.
     * startProgressWhenReady records a spinner request made before the item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private SeekBar seekBar;
    private TextView elapsedView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Feature switches, all on in this class. They decide which entries onCreateItemContextMenu
     * adds and whether onContextItemSelected and onCreateOptionsMenu act on share.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Track whose metadata is being fetched. It is set before the progress dialog (id 3) is shown
     * and cleared by showTrackInfo, by cancellation, by a failed asset open or by onDestroy.
     * Because it is parcelled into the saved state, onPrepareDialog starts the fetch again after
     * recreation, and onCreate loads the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * URL of the last stream whose status page could not be read. The download error callback sets
     * it and isNewBadHtml checks it, so the same URL is not requested again. volatile makes a
     * write from whichever thread runs that callback visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. It gates the content update
     * in onPrepareDialog and the scroll capture in onSaveInstanceState, and it forces a maximum
     * age of 0 when onCreate asks the manager for a load.
     */
    boolean showingTrackInfo;
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls during a
     * configuration change, and reset in onPause.
     */
    private boolean configChanging;
    private int toolbarColor;
    /**
     * The running metadata fetch behind dialog 3, kept so the dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, and only on a fresh
     * start. It and pendingAutoPlay are consumed once, by whichever of onServiceConnected or
     * refreshPlaylistView first has both a playlist and the service.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Repeatedly runs the toggle built in the constructor to flash the elapsed time while playback
     * is paused; stopBlinking halts it and makes the time visible again. blinkOn is the visibility
     * to apply on the next tick.
     */
    private Blinker blinker;
    private boolean blinkOn = false;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to the
     * main thread's looper; background callbacks use it to reach dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the two service connections and the blink runnable up front. None of them touch views
     * here, since the layout does not exist until onCreate, and each callback looks up or checks
     * what it needs when it runs.
     */
    public Audio96547() {
        super();

        playbackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service instance, so the activity calls
                // AudioService methods directly; the checks that follow allow audioService to be
                // null.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                Playlist servicePlaylist;

                // Redraws the control bar from the service's state before any playlist
                // reconciliation, so a list that is already playing shows its position at once.
                updateSeekBar();

                // A service paused on this same list restarts the flashing elapsed time that the
                // Paused broadcast would otherwise trigger.
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                // Reconciles the two lists. If the service holds a non-empty list that matches
                // ours, the activity adopts the service's instance so both share one current index
                // and state. If the service holds none, ours is handed over. A different list in
                // the service is left alone. Both handoffs reset the start position and turn
                // auto-resume off.
                if (playlist != null && audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Playlist playing in the service
                        // See if it is the same as the current one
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
                        // No playlist in service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }

                    // Launch auto play runs here when the service connects after the playlist is
                    // ready. An explicit track index wins over pendingAutoPlay, which starts track
                    // 0, and both are cleared so the request fires once. refreshPlaylistView holds
                    // the same check for the case where the playlist arrives last.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }

                // The indicators come from the persisted modes rather than from the service, so
                // the screen matches what the user last chose.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. audioService keeps its last value, and the code that
                // calls the service tests audioService rather than this flag.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // On connect, the cache service is switched to the shared audio_cache.dat file and
                // given this activity's own cache file name through requestMergeAndDelete.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                audioCacheService.switchToCache("audio_cache.dat");
                audioCacheService.requestMergeAndDelete("Audio96547_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                infoTask = null;
            }
        };

        // The runnable flips the elapsed-time view between visible and invisible on each call. The
        // null check covers calls made before the view is found, because setElapsedTime looks
        // elapsedView up lazily.
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (elapsedView != null) {
                    elapsedView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    /**
     * Builds share text for one item: the title, followed by whichever of album, artist and year
     * are non-empty, comma-separated in parentheses, then the URI for remote items. With no title
     * it uses the URI alone. For example, title "Song", empty album, artist "Band" and year "1999"
     * give "Song (Band, 1999)". The result is wrapped in the listening_to format string, so a null
     * item still yields that string with an empty argument.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlaying += " (";
                    if (haveAlbum) {
                        nowPlaying += album;
                        if (haveArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlaying += artist;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Remote items also get their URI after a space, so a shared message names the
                // stream; non-remote URIs are left out.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /*
     * Checks for write permission needed by the set ringtone service,
     * and requests permission if not already granted.
     * If granted, starts the service. When the permission request
     * is answered, onRequestPermissionsResult is called.
     */
    private void checkWritePermissionThenSet(int requestCode, int trackIndex) {
        // Stored before any prompt, so the dialog callbacks, onRequestPermissionsResult and
        // onActivityResult can finish the request after this method returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // There are three outcomes. With storage permission granted, the service starts at once.
        // If the user refused before and the platform asks for a rationale, an explanation dialog
        // comes first. Otherwise the system prompt is shown directly. The request code doubles as
        // the menu kind, so onRequestPermissionsResult can tell ringtone, notification and alarm
        // apart.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode because this listener
                                        // runs later, after the method has returned.
                                        ActivityCompat.requestPermissions(Audio96547.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Maps request codes to ringtone types: 1 and 2 stay the same, and 3 (alarm) becomes 4,
        // the value that getRingtoneTypeName and SetRingtoneService expect for alarms. Choosing
        // the alarm entry on row 5 therefore ends in startSetRingtoneService(5, 4). Any other code
        // starts nothing.
        switch (requestCode) {
            case 1:
                startSetRingtoneService(trackIndex, 1);
                break;

            case 2:
                startSetRingtoneService(trackIndex, 2);
                break;

            case 3:
                startSetRingtoneService(trackIndex, 4);
                break;
        }
        // Cleared here because, with permission already granted, the request is done and no later
        // permission callback should replay it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /*
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver. The maximum age travels as an extra: onCreate passes 0 while
        // track info is on screen or being fetched and a day otherwise.
        Intent intent = new Intent("com.obvavik.shelat.Audio96547.PlaylistManager.action.LOAD", null, this, Audio96547_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio96547_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /*
     * Shows track metadata in a dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Runs from metadata task callbacks and from onPrepareDialog, so it clears the fetch state
        // at once and posts all dialog work to the main thread through handler.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the progress dialog, so the next fetch builds a new
                    // one with fresh listeners.
                    removeDialog(3);

                    String shoutcast = "";
                    String nl = System.getProperty("line.separator");
                    // Null, or the shared empty value (compared by reference), means no stream
                    // status was read, so the title alone is shown. Otherwise the stream's song
                    // title follows the item title after a blank line, and trackInfoShoutcast gets
                    // the status, listener, peak, maximum and bitrate lines, joined by the
                    // platform line separator.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? item.title + nl + nl + trackInfo.getSongTitle() : item.title;
                        shoutcast = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // These are cleared, so the artist, album and year sections are hidden in the
                    // dialog until onTrackInfo sets a tagged track's.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog builds dialog 2 the first time and then calls onPrepareDialog,
                    // which copies the fields set above into its views.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /*
     * Updates the status icon for shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL gets the standard shuffle drawable in activeColor. SHUFFLE keeps the current
        // drawable in normalColor. Any other mode falls to the default branch, which applies
        // activeColor and returns early. The view is missing until the controls stub is inflated,
        // hence the null check.
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Sets the shuffle mode for the UI and the service.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Applies the mode to the local list first, reshuffling it when SHUFFLE is chosen, then to
        // the service's list. The service list is reshuffled only when there is no local list or
        // when hasSameOrder reports a different order. When both fields point at one instance, as
        // after onServiceConnected adopts the service's list, the shuffle above has already
        // reordered it.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Persisted as the enum name under PLAYLIST_MODE with a synchronous commit, so
        // getShuffleMode reads it back on its next call and after restarts.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /*
     * Updates the status icon for repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK and ALL_TRACKS end in normalColor and OFF in activeColor, applied by the
        // single filter call after the switch. ONE_TRACK uses the repeat-one drawable; the other
        // modes use the plain repeat drawable.
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Sets and persists the repeat mode for the UI and the service.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Unlike shuffle, repeat reaches the service through its setRepeatMode call rather than by
        // editing the service's list. It is then mirrored on the local list, the indicator and the
        // REPEAT_MODE preference.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /*
     * Shows a "yes/no" type message in an alert dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, so callers switch on the which argument. The
        // cancel listener covers back presses and outside touches, which fire neither button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*
     * Shows/hides play/pause buttons.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service is playing this screen's list. When the service plays
        // some other list, the play button stays visible, so pressing it hands this list to the
        // service.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Returns true if the URL is not null and is not the last bad audio URL.
     */
    private boolean isNewBadHtml(String expectedHtml) {
        // A URL whose status page failed last time gives false, and onPrepareDialog then shows
        // empty info instead of requesting it again. Any other non-null URL gives true.
        return (expectedHtml != null && !expectedHtml.equals(lastBadHtml));
    }

    /*
     * Asks the user to grant the write settings permission needed to set
     * a ringtone. The answer arrives in onActivityResult.
     */
    private void checkWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Reached only on API 23 and later, because canWriteSettings is true below that. OK opens
        // the system write-settings screen for this package with request code 50; onActivityResult
        // checks again and continues with checkWritePermissionThenSet using the stored code and
        // track. Cancel or back clears the pending request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvavik.shelat"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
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
                });
    }

    /*
     * Sets the total playback time UI.
     */
    private void setTotalTime(String time) {
        // Looks the view up once and caches it. Before the controls are inflated, the lookup
        // returns null and the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /*
     * Sets up coloring of customizable items.
     */
    private void applyThemeColors(int foreground) {
        /*
         * Set active and inactive colors
         */
        if (foreground == -1) {
            // Get foreground color from theme
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A foreground of -1 means take the color from the theme: the toolbar theme's primary
            // text color becomes normalColor, and if the theme attribute is unset, normalColor
            // keeps its previous value. onCreate passes -1, and onToolbarSwatchReady passes the
            // swatch's popup text color.
            if (toolbarThemeId != 0) {
                foreground = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                normalColor = foreground;
            }
        } else {
            normalColor = foreground;
        }
        // activeColor starts equal to normalColor so it still has a value when the theme lookup
        // below finds nothing; otherwise it becomes the theme's secondary text color, with
        // normalColor also passed to getSecondaryTextColor.
        activeColor = normalColor;

        int primaryThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (primaryThemeId != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, primaryThemeId), normalColor);
        }

        /*
         * Set foreground color of play/pause icons, track title and track times
         */
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        // Play, pause, title and elapsed time all use normalColor. The tint is applied on every
        // call because the toolbar swatch can arrive after onCreate has already colored these
        // views.
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        /*
         * Set the foreground color of the prev/next buttons
         */
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        /*
         * Set the colors of the repeat and shuffle icons
         */
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        // The indicators start in activeColor here; updateShuffleIcon and updateRepeatIcon later
        // choose between the two colors by mode.
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /*
     * Triggers asynchronous creation of a ringtone, notification, or alarm
     * from the selected track, and setting it as the new device ringtone,
     * notification sound, or alarm sound.
     */
    private void startSetRingtoneService(int trackIndex, int kind) {
        // The checks run in order, and each failure shows a toast and stops: no mounted external
        // storage, no playlist, an invalid index or null item, a live stream, or a ringtone (kind
        // 1) on a device whose phone type is none. A track that passes them all goes to
        // SetRingtoneService with the item, the playlist folder and the kind, for example kind 2
        // for a notification sound.
        if (isExternalStorageMounted()) {
            Intent intent;
            AudioItem item = null;
            if (playlist != null) {
                item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String toastMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(kind));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && kind == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", kind);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getRingtoneTypeName(kind);
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Sets the playing time elapsed UI.
     */
    private void setElapsedTime(String time) {
        if (elapsedView == null) {
            elapsedView = (TextView) this.findViewById(R.id.time_current);
        }
        if (elapsedView != null) {
            elapsedView.setText(time);
        }
    }

    /*
     * Creates an intent to play and binds to the service so we can update
     * the UI with item status.
     */
    private void playTrackAt(int trackIndex) {
        // Marks the track as current on the local list, then looks the item up through the
        // adapter, which shows the same playlist. Nothing is sent when the service has not
        // connected yet or when the index has no item. Otherwise the list goes to the service, the
        // start position is reset, auto-resume is turned off, and playback is requested with
        // startService so it keeps running after this screen unbinds.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Makes setTrackTitle look the title view up again on its next call.
                titleView = null;

                // Covers the case where audioService is still set but the connection flag is down,
                // such as after onServiceDisconnected. When already bound, the seek bar is redrawn
                // at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Returns "audio_event": the lower-cased type followed by a fixed suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Returns a string representation of the ringtone/notification/alarm type
     */
    private String getRingtoneTypeName(int type) {
        // Turns a ringtone type into its display name for toasts: 1 ringtone, 2 notification
        // sound, 4 alarm sound. Any other value throws IllegalArgumentException; the callers in
        // this class pass only those three.
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /*
     * Sets the main title UI.
     */
    private void setTrackTitle(String title) {
        // statusText mirrors the last title set, even when the view is missing. It is saved across
        // recreation and compared with the no_track string to tell an empty player from one that
        // has text to keep.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /*
     * Starts asynchronous playlist expansion and saving of the
     * expanded playlist to persistent storage.
     */
    private void expandPlaylist() {
        // Registers a playlist with the manager that carries only this screen's id, source,
        // persisted modes and owner class. The manager is then asked to fill it from the four
        // resource arrays and save the result to the JSON file. The answer arrives as
        // PLAYLIST_EXPANDED, which stops the spinner started below, or as an ERROR broadcast,
        // which stops it for ERROR_EXPANDING.
        Intent intent = new Intent("com.obvavik.shelat.Audio96547.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio96547_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio96547/playlist_60";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio96547_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio96547_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio96547_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio96547_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio96547_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio96547_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /*
     * Shows the current playlist in the list view and starts any pending
     * auto play.
     */
    private void refreshPlaylistView() {
        // Creates the adapter on first use, with this activity as item-click and context-menu
        // listener. Later calls only swap its playlist, so one adapter keeps its listeners.
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter listAdapter;
        if (recyclerView.getAdapter() == null) {
            listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio96547);
            recyclerView.setAdapter(listAdapter);
        } else {
            listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is applied after the adapter has rows to scroll to.
        restoreListPosition();
        boolean sameList;

        // Launch auto play for the case where the playlist arrives after the service. Playback
        // starts only if the service is stopped, or paused on another list. For example, with
        // track 3 requested while the service is already playing this list, nothing restarts, but
        // both requests are still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                sameList = playlist.matches(audioService.getPlaylist());
                // Either not playing or playing from another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                sameList = playlist.matches(audioService.getPlaylist());
                // Either not playing or playing from another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /*
     * Hands the loaded playlist to the playback service, keeping the
     * service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers store the new list in the playlist field first, so the isEqualTo test
        // compares the service's list with the incoming one. When they differ and also do not
        // match, the service keeps its own list and the method returns without handing anything
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current track selected in the new list. The service's
                    // index is reused when it points at the item the service reports as current;
                    // otherwise that item is searched in the new list, first with indexOf and then
                    // by URI. For instance, a service index of -1 with the current item found at
                    // position 5 of the new list selects 5.
                    int selectedTrack = servicePlaylist.getCurrentIndex();
                    if (selectedTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selectedTrack = newPlaylist.indexOf(item);
                            if (selectedTrack == -1) {
                                selectedTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            selectedTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedTrack)) {
                        newPlaylist.setCurrentIndex(selectedTrack);
                    }
                }
                // The new list takes the service's playback state whenever the service already
                // held a list; a service with no list just receives the new one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /*
     * Returns shared preferences for this activity.
     */
    private SharedPreferences getAppPreferences() {
        // A named file, holding the shuffle and repeat modes. The list position goes to the
        // per-activity file from getPreferences instead.
        return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
    }

    /*
     * Returns the repeat mode for this application.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The persisted mode comes first. loadRepeatMode returns OFF when nothing is stored and
        // returns null only without a preferences object, so the fallback to the local list, then
        // the service, then OFF applies only in that case.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    /*
     * Returns the shuffle mode for this application.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the final
        // fallback.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    /*
     * Loads the saved repeat mode for this application.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name, so only enum names may be written under this key.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /*
     * Loads the saved shuffle mode for this application.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /*
     * Restores the saved list position.
     */
    private void restoreListPosition() {
        // Defaults to row 0 when nothing was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /*
     * Saves the list position and the player state.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as for an empty list or a row taller than the view, and that is stored as row 0.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    // The player state name and current index are stored beside the scroll
                    // position whenever a list exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Returns true if the current list is the one loaded in
     * the player and false otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        // The service counts as playing this screen's list when its list matches ours, whatever
        // its playback state; a null service or null list gives false.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /*
     * Returns whether the app may modify system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        // Below API 23 the write-settings permission needs no runtime grant, so the check reports
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /*
     * Returns whether there is a phone associated with this device.
     */
    private boolean hasTelephony() {
        // Assumes a phone when no TelephonyManager is available. Only PHONE_TYPE_NONE turns the
        // result off, which hides the ringtone menu entry and blocks setting a ringtone.
        boolean result = true;
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            int type = mgr.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /*
     * Returns true if the external storage is available.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * Starts the progress indicator on the refresh action item, or
     * remembers to start it once the item is ready.
     * Must be called on UI thread.
     */
    private void startRefreshAnimation() {
        // Menus are built after onCreate, so a request made earlier is remembered in
        // startProgressWhenReady and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /*
     * Removes the progress indicator from the refresh action item.
     * Must be called on UI thread.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /*
     * Updates the seekbar when the playback service is connected.
     */
    private void updateSeekBar() {
        // Looked up again on each call because onStop clears the field. When the service holds
        // this screen's list, the bar is enabled and filled from the service; otherwise the
        // controls are reset to a stopped, empty player.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set title
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set progress bar and current time index
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has none to report, which is shown as
                    // 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setElapsedTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }

                    // Set for total time
                    int totalTime = audioService.getDuration();
                    setTotalTime((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");
                    // Periodic updates start only while playing; progressUpdater then reposts
                    // itself each second until playback stops.
                    if (audioService.isPlaying()) {
                        // Begin periodic updates to the progress bar
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still holds this list. Progress
                // set by code leaves fromUser false and changes nothing.
                SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setElapsedTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn so they reflect that the service is not playing this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * Runnable class that periodically fires to update the status of the playback
     * time index and its associated seekbar.
     */
    private Runnable progressUpdater = new Runnable() {
        // Each run reads the position and reposts itself 1000 ms later while the service is
        // playing. It stops by itself once playback stops or once onStop clears seekBar, since
        // both checks come before the repost.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        int newIndex;
                        seekBar.setProgress(progress);
                        newIndex = progress;
                        setElapsedTime(TimeFormatter.format(newIndex));
                    } else {
                        seekBar.setProgress(progress);
                        setElapsedTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        if (delay > 0) {
                            seekBar.postDelayed(this, delay);
                        }
                    }
                }
            }
        }
    };

    /*
     * Triggers asynchronous saving of the playlist to persistent storage.
     */
    private void savePlaylist() {
        // The manager reads the list from its static slot, so the playlist is registered before
        // the SAVE request starts. The PLAYLIST_SAVED reply is received but needs no action.
        Intent intent = new Intent("com.obvavik.shelat.Audio96547.PlaylistManager.action.SAVE", null, this, Audio96547_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio96547_playlist.json");
        Audio96547_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // The blinker may have left the elapsed time hidden, so it is made visible again. Before
        // the elapsed view is found, nothing is stopped.
        if (blinker != null && elapsedView != null) {
            blinker.stop();
            elapsedView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Shows a short message, reusing the same toast.
     */
    private void showToast(String text) {
        // One Toast is reused, so quick successive mode changes replace its text instead of
        // queueing several toasts.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions name no row and are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio96547");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back. The info entry appears only when the row has an item,
        // and ringtone also needs telephony. An invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio96547_activity_title);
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
        // The "material" key is passed to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 is the return from the write-settings screen. If the permission is now
        // granted and a request is still pending, the storage permission step runs next; otherwise
        // the pending request is dropped. Every code, including 50, then reaches super.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkWritePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int clickedViewId = clickedView.getId();
            // Play hands this list to the service and starts the local current track, or track 0
            // without a list. Unlike playTrackAt, it leaves auto-resume as it is. The service must
            // already be connected, so a press before the connection does nothing.
            if (clickedViewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio96547");
                }
            } else {
                // Pause and stop go to the service through startService with its action strings,
                // whatever list it holds.
                if (clickedViewId == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (clickedViewId == R.id.stop) {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if (clickedViewId == R.id.prev) {
                            // With the service on this list, previous and next go through the
                            // service so it changes track. Otherwise only the local selection
                            // moves and the rows redraw, leaving what the service plays untouched.
                            if (isPlayingCurrentPlaylist()) {
                                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                                startService(intent);
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (clickedViewId == R.id.next) {
                                if (isPlayingCurrentPlaylist()) {
                                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(intent);
                                } else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else if (clickedViewId == R.id.indicator_shuffle) {
                                Playlist.ShuffleMode newMode;
                                // The toggle reads the persisted mode through getShuffleMode and
                                // flips between the two modes, with a toast naming the new state.
                                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    newMode = Playlist.ShuffleMode.SHUFFLE;
                                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                                } else {
                                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                                }
                            } else if (clickedViewId == R.id.indicator_repeat) {
                                Playlist.RepeatMode currentMode = getRepeatMode();
                                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to
                                // OFF, each step showing a toast.
                                switch (currentMode) {
                                    case ONE_TRACK:
                                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                        break;
                                    case ALL_TRACKS:
                                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                        break;
                                    case OFF:
                                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        String toastMessage;
        // The item id is the row position set by onCreateItemContextMenu. An id of -1 marks an
        // item that did not come from that menu and goes to super, as do unknown groups. Handled
        // groups return true even when a null check stopped the action.
        int menuPosition = menuItem.getItemId();
        if (menuPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6:
                // Track info: the item is parked in pendingItem and the progress dialog (id 3) is
                // shown; onPrepareDialog for that id starts the actual fetch.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuPosition);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 4:
                // Share sends the formatNowPlaying text for the row through a plain-text
                // ACTION_SEND intent; without a list or item, a toast is shown and nothing is
                // sent.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuPosition);
                        if (item != null) {
                            String messageText = formatNowPlaying(item);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        toastMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 1:
                // Ringtone, notification and alarm share one chain: the write-settings permission
                // first where the platform requires it, then storage permission, then
                // startSetRingtoneService. The group id (1, 2 or 3) travels as the request code.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkWritePermissionThenSet(1, menuPosition);
                    } else {
                        checkWriteSettingsPermission(1, menuPosition);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkWritePermissionThenSet(2, menuPosition);
                    } else {
                        checkWriteSettingsPermission(2, menuPosition);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkWritePermissionThenSet(3, menuPosition);
                    } else {
                        checkWriteSettingsPermission(3, menuPosition);
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuPosition);
                    // Downloads only items that are downloadable and not live streams. A bound
                    // cache service is called directly; otherwise the cache service is started
                    // with a DOWNLOAD intent and autoplay off.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                            intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuPosition);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                        // Download and play. A PLAY intent for AudioService names the row, this
                        // playlist's id, the manager's action prefix and the title, and it carries
                        // a PendingIntent that reloads this playlist from its JSON file. The whole
                        // PLAY intent is then wrapped in a PendingIntent that the cache service
                        // receives for autoplay.
                        int requestId = IdGenerator.next();
                        String title = item.title;
                        intent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", menuPosition);
                        intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio96547_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.obvavik.shelat.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Audio96547_PlaylistManager.createLoadIntent(this, "Audio96547_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one and keep the earlier extras.
                        PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                        intent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                        PendingIntent playIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio96547");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it, nothing
                // happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(menuPosition);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuPosition);
                    if (item != null) {
                        // Deletion works whether or not the cache service is bound, by starting
                        // the service with a DELETE intent when needed.
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(item.uri);
                        } else {
                            intent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shelat.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups play the row, as a row click does.
                playTrackAt(menuPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio96547");
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this list and the row is its
                    // current track, so the entry on any other row does nothing.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean updatePlaylist = false;
                    // Restart from the beginning. For the current row of this list, the service
                    // also seeks to 0. In either branch, the cache's saved progress for the row is
                    // reset to 0 when the cache service is bound, and the rows redraw only if
                    // something was reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        updatePlaylist = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuPosition), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            updatePlaylist = true;
                            audioCacheService.setProgress(playlist.getUri(menuPosition), 0);
                        }
                    }
                    if (updatePlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control-bar stub, wires the buttons, sets up the list and restores saved
        // state. It then gets a playlist in one of three ways: ask the manager to load an
        // expandable list, build a fixed list from resources, or, if the manager is already
        // loading, wait for its broadcast.
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio96547_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the music_controls layout gives its root view instead of
            // overriding it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups run after the stub is inflated, so views from the music_controls layout
        // can be found.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) this.findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) this.findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState. statusText is reapplied so the
            // title shown before recreation comes back.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = (pendingItem != null);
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so a rotation does not
            // restart the chosen track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is already loading, its broadcast will deliver the list. On a fresh
        // start only the flags are recomputed, and the spinner resumes if an expansion is running.
        if (!Audio96547_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio96547_track_types, R.array.Audio96547_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || isGettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed list is built straight from the four resource arrays with the persisted
                // modes and shown immediately, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio96547/playlist_60";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio96547_track_files, R.array.Audio96547_track_titles, R.array.Audio96547_track_descriptions, R.array.Audio96547_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio96547_track_types, R.array.Audio96547_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio96547_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colors are applied first; onToolbarSwatchReady can recolor once the toolbar colors
        // are known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track info dialog. Its inflated view is kept in trackInfoView for
        // onPrepareDialog and onSaveInstanceState, and both its OK button and cancel clear
        // showingTrackInfo. Id 3 is the indeterminate progress dialog shown while metadata loads.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3:
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and discards
                        // the dialog only when a task exists; with no task, the dialog simply
                        // closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean supReturn;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar with its icon; without shareMenuEnabled the item is
        // removed.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only when needRefreshAction is set. Holding a reference lets
        // startRefreshAnimation and stopRefreshAnimation swap its action view, and a spinner
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        supReturn = super.onCreateOptionsMenu(inflater, menu, true);
        return supReturn;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blinker, cancels any metadata fetch and drops the service reference; unbinding
        // is done in onStop.
        blinker.stop();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // Shuffle entries report unhandled, so super also sees the item; repeat entries do
                // the same when there is no list.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                Intent intent = null;
                String messageText = "";
                // Prefers what the service is playing: its now-playing text unless empty or the
                // placeholder, plus the URI of a remote item. Without a loaded track it falls back
                // to the local current item, and then to a message naming the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    messageText = formatNowPlaying(item);
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion so refreshPlaylistView can restore
                // it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio96547");
                break;

            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(menuItem));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are written on every pause.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Runs on each showDialog(2). The title falls back to track_has_no_title. Artist,
                // album, year, status and description each show their heading, divider and text
                // only when the text is non-empty, and hide all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out.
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Starts the metadata fetch for pendingItem each time the progress dialog is
                // prepared, including when it is restored after recreation. Live streams read the
                // stream status page, and other tracks read tags from an asset or a URL, with each
                // result going to showTrackInfo. A stream error callback only records its URL in
                // lastBadHtml for the NO_STATUS_PAGE and BAD_HTML codes.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Shoutcast
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(final TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask2 httpTask = new StreamInfoTask2(callback);
                            // Stored so the dialog's cancel listener can stop the request.
                            metadataTask = httpTask;
                            httpTask.execute(item.uri);
                        } else {
                            // This URL was the last bad one - report it as bad
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {

                        // Tagged tracks show the dialog at once with empty stream info. When tags
                        // arrive, a posted step fills artist, album and year and rebuilds dialog
                        // 2, so onCreateDialog and onPrepareDialog run again with them.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                showTrackInfo(item, TrackInfo2.empty());
                                if (info != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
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
                        pendingItem = item;
                        if (item.isAsset()) {
                            // Asset file
                            AssetInfoTask fileTask = new AssetInfoTask(callback);
                            metadataTask = fileTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset tracks are opened inside the playlist's folder when one is
                                // set; for example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                if (folder != null && (!"".equals(folder))) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                fileTask.execute(descriptor);
                            } catch (IOException e) {
                                // A missing asset still produces the info dialog, without tag
                                // data, after the progress dialog is removed on the main thread.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                    return;
                                }
                            }
                        } else {
                            StreamInfoTask mediaTask = new StreamInfoTask(callback);
                            metadataTask = mediaTask;
                            mediaTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed and a toast says the
                    // info could not be read.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio96547.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set check state of shuffle and repeat options
        // when menu is opened.
        MenuItem settingsSubMenu = menu.findItem(R.id.shuffle_mode);
        if (settingsSubMenu != null) {
            SubMenu subMenu = settingsSubMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int itemId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        settingsSubMenu = menu.findItem(R.id.repeat_mode);
        if (settingsSubMenu != null) {
            SubMenu subMenu = settingsSubMenu.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Continues the request stored by checkWritePermissionThenSet when storage permission was
        // granted, mapping code 3 to type 4 as that method does. A refusal or an empty result
        // array starts nothing. The pending fields are cleared for every code, including codes
        // passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /*
     * For an expandable playlist, expands it again if it was expanded
     * but not saved, or reloads it if it was saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Acts only for expandable lists, reading the status the manager last recorded. Any status
        // other than the two below leaves the current list in place, and ads are refreshed only on
        // this path.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio96547_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /*
     * Called before activity needs to be destroyed for config change
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Save critical application state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll position is taken from the live view only while the dialog shows; otherwise
        // its key is absent and onCreate reads 0. pendingItem is written only when set, so a
        // missing key reads back as null.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollContainer != null) {
                trackInfoScrollY = scrollContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds both services once per start. bindRequested prevents a second bind while the first
        // is pending, and each receiver is registered only if it is not already registered.
        playerType = PodcastPreferences.getPlayerType(this);
        // Attach to the service that plays the actual audio.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The AudioService binding intent names the START action and player type 0; the cache
            // service is bound with a plain intent.
            Intent serviceIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Create and register receivers for playback, ringtone setup,
        // and playlist loading
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio96547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio96547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio96547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio96547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio96547.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws the controls from what the service already reports, before any broadcast
        // arrives.
        updateSeekBar();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it can be expanded and if it has not already
        // been saved
        if (playlistExpandable) {
            // An expandable playlist is saved unless the manager reports that a save is already
            // running.
            boolean playlistSaved = Audio96547_PlaylistManager.isSaving(this);
            if (!playlistSaved) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens only if a bind was made, and both connections are unbound together.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; clearing seekBar also
        // ends progressUpdater's reposting.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int popupTextColor) {
        // A primary of -1 means no swatch color, so the bar background is left alone. The text
        // color is applied either way, where -1 again means take it from the theme.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(popupTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores every broadcast while the service holds another list, so this control bar
            // follows only playback of its own list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. Playing restarts the seek
                // bar updates, Paused starts the blinking, Preparing shows the new title at
                // position zero, and Stopped resets the position and buttons. Rows redraw after
                // each state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio96547.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);

                        }
                        setElapsedTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Label when stopped, but don't wipe out loading message
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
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
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setElapsedTime(TimeFormatter.format(progress));
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder. A non-empty text that arrives
                // while the service is stopped blanks the title instead, unless the placeholder is
                // already showing.
                String title = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean restarting = true;
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.obvavik.shelat.Audio96547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restarting is computed before the field is replaced, against the list the screen
                // has shown until now. It stays true only when the service exists and holds either
                // no list or one matching that old list, and in that case the service is given the
                // new list after the sync.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    restarting = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio96547_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded list takes the persisted modes, goes to the service through
                    // syncServicePlaylist, is shown, and is saved again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (restarting) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    /*
                     * Start blinking the elapsed time if this list is paused
                     */
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio96547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a stored list, the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio96547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved here, because expandPlaylist
                // asks the manager to save after expanding. The refresh spinner stops even if no
                // list came back.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    restarting = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio96547_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restarting) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.obvavik.shelat.Audio96547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shelat.Audio96547.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING needs the
                    // spinner stopped.
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st) {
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
     * Runs a background pass that brings the cache service's per-track records in line with files
     * on disk and with what the playback service is doing, and returns whether anything changed.
     * It reads the playlist and both services through the activity field, which must be set before
     * execute. onPostExecute redraws the rows only when something changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio96547 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per run. cellularEnabled, taken from
                // NetworkState.isWifi(), gates the on-disk file checks; wifiEnabled, taken from
                // NetworkState.isOnline(), gates starting queued downloads.
                boolean cellularEnabled = NetworkState.isWifi();
                boolean wifiEnabled = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, sameList is false, so the state updates
                    // further down skip every row and rows still marked as playing are set to
                    // STOPPED.
                    AudioItem currentItem = (sameList) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every row, so a cancel from onStop ends it
                    // between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item;
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem data = activity.audioCacheService.getItem(itemUri);
                                boolean cached = false;
                                // An unpinned DOWNLOADED record is confirmed when its file name is
                                // non-empty and the file exists. Confirmed records are marked
                                // downloaded again, and the others drop to NONE. For example, a
                                // DOWNLOADED row whose file was deleted becomes NONE and sets
                                // changed.
                                if (!data.pinned) {
                                    if (data.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cellularEnabled) {
                                            if (activity.audioCacheService != null) {
                                                if (data.fileName != null) {
                                                    if (data.fileName.length() > 0) {
                                                        File cachedFile = new File(activity.audioCacheService.getPath(data.fileName));
                                                        if (cachedFile.exists()) {
                                                            cached = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (cached) {
                                            activity.audioCacheService.setDownloaded(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    // A pinned record whose file cannot be confirmed is marked not
                                    // downloaded.
                                    if (cellularEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (data.fileName != null) {
                                                if (data.fileName.length() > 0) {
                                                    File cachedFile = new File(activity.audioCacheService.getPath(data.fileName));
                                                    if (cachedFile.exists()) {
                                                        cached = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                                // Queued rows start downloading when wifiEnabled is set and the
                                // item is downloadable and not live. Rows still marked PLAYING or
                                // STREAMING that are not the service's current track on this list
                                // are set to STOPPED.
                                CacheItem.CacheState state = data.state;
                                if (wifiEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !currentTrack) {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused; a stopped service
                            // changes nothing here. This step also runs for rows that the cache
                            // holds no record for.
                            if (sameList && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a playback service, only the file checks run; queue and play states
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item;
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem data = activity.audioCacheService.getItem(itemUri);
                                boolean cached = false;
                                if (!data.pinned) {
                                    if (data.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cellularEnabled) {
                                            if (activity.audioCacheService != null) {
                                                if (data.fileName != null) {
                                                    if (data.fileName.length() > 0) {
                                                        File cachedFile = new File(activity.audioCacheService.getPath(data.fileName));
                                                        if (cachedFile.exists()) {
                                                            cached = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (cached) {
                                            activity.audioCacheService.setDownloaded(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    if (cellularEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (data.fileName != null) {
                                                if (data.fileName.length() > 0) {
                                                    File cachedFile = new File(activity.audioCacheService.getPath(data.fileName));
                                                    if (cachedFile.exists()) {
                                                        cached = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService currentService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boolean returned by doInBackground, boxed as an Object.
            Boolean changedFlag = (Boolean) result;
            if (!isCancelled() && changedFlag) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
