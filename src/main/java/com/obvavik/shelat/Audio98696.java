/*
 * An Android activity that lists a fixed audio playlist, offers play, pause, next, previous,
 * shuffle and repeat controls, and drives playback through a bound AudioService. onStart binds the
 * playback and cache services and registers three local broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them. The playlist is either built straight from resource
 * arrays or loaded and expanded by Audio98696_PlaylistManager; each manager broadcast swaps the
 * new Playlist into the playlist field, merges it into the service and refreshes the RecyclerView
 * adapter. Service broadcasts drive the seek bar, title, play/pause buttons and a blinking time
 * label, and long-pressing a row offers ringtone, notification and alarm sounds behind permission
 * prompts, sharing, and a track-info dialog filled by background metadata tasks. Repeat and
 * shuffle modes are stored in shared preferences and pushed to both the local playlist and the
 * service's playlist.
 */
package com.obvavik.shelat;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport buttons and as the row click and row context-menu
 * listener for PlaylistAdapter, so one instance handles every user action on this screen.
 */
public class Audio98696 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static and so shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean flagEnabled = true;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index to start automatically, or -1 for none. onCreate reads it from the
     * "AutoPlayTrack" intent extra only on a fresh start, and refreshList or onServiceConnected
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit track is pending, refreshList and onServiceConnected start track 0
     * once both the playlist and the service are available, then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Last text handed to setTrackTitle. It is kept even while the title view is missing, saved in
     * instance state, and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    /**
     * Set to true while the framework retains a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Request code of a ringtone, notification or alarm request still waiting on a dialog, the
     * write-settings screen or a permission prompt; -1 means none. Saved and restored with the
     * instance state so a recreated activity can finish the request.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that pairs with pendingRequestCode; both are set together and both are reset
     * to -1 together.
     */
    private int pendingItemIndex = -1;
    /**
     * Set as soon as bindService is called, before onServiceConnected arrives, so onStart does not
     * bind twice and onStop still unbinds a connection that is not yet complete.
     */
    private boolean bindRequested;
    /**
     * True while the track-info dialog should be displayed; the dialog's OK button and cancel
     * clear it, and it is saved so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Text fields shown by the track-info dialog. showTrackInfo and the metadata callback fill
     * them, onPrepareDialog reads them, and onSaveInstanceState stores every one of them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * re-applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose status lookup failed with NO_STATUS_PAGE or BAD_HTML;
     * isNewHtml refuses a new fetch for that same uri. The field is volatile so a write made in
     * the download listener is visible to any thread that reads it later.
     */
    volatile String lastBadHtml;
    /**
     * The metadata task now running, if any. The progress dialog's cancel and onDestroy cancel it,
     * and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask metadataLoader;
    /**
     * Item whose track info is being fetched. Context-menu group 6 sets it before showing the
     * progress dialog, onPrepareDialog reads it, and it is saved as a parcelable so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Whether the playlist's resource arrays need expanding by the playlist manager; decides
     * between loading and building directly, and whether onStop and onRestart touch the manager at
     * all.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefreshAction;
    /**
     * Feature switches for the ringtone, notification and alarm context-menu entries; each is also
     * checked again when the entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * share_audio98696flag gates the per-row Share entry; share_as_action_audio98696flag pins the
     * toolbar Share item as an action instead of removing it.
     */
    private boolean share_audio98696flag = true;
    private boolean share_as_action_audio98696flag = true;

    private String nowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    // The chain starts from the first present part and puts a comma and space
                    // before each later one, so no leading comma can appear.
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                // Remote items also carry their uri, so the shared text points at the stream; the
                // space is added only when something precedes it.
                if (item.isRemote()) {
                    String show = item.uri;
                    if (title.length() > 0) {
                        show = " " + show;
                    }
                    title += show;
                }
                result = title;
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Whatever was built, including the empty string for a null item, is passed into the
        // listening_to format string, so the returned text is never empty itself.
        return getString(R.string.listening_to, result);
    }

    /**
     * Returns "audio_event", built by lower-casing "Audio" and adding the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the sound type codes 1 (ringtone), 2 (notification) and 4 (alarm) to their display
     * labels for the error toasts; any other code throws IllegalArgumentException. These are the
     * same codes setSoundFromItem sends to SetRingtoneService.
     */
    private String getSoundTypeName(int itemType) {
        int formatId;
        switch (itemType) {
            case 1:
                formatId = R.string.ringtone;
                return com.obvavik.shelat.Audio98696.this.getString(formatId);
            case 2:
                formatId = R.string.notification_sound;
                return com.obvavik.shelat.Audio98696.this.getString(formatId);
            case 4:
                formatId = R.string.alarm_sound;
                return com.obvavik.shelat.Audio98696.this.getString(formatId);
            default:
                throw new IllegalArgumentException("Invalid type: " + itemType);
        }
    }

    /**
     * First step of setting a sound once write-settings access is known. The pending pair is
     * stored first because the rationale dialog, onRequestPermissionsResult and onActivityResult
     * all read it back later. With storage permission already granted, it sets the sound at once
     * and clears the pair; otherwise it shows a rationale dialog or asks the system directly.
     */
    private void setSoundWithPermission(int requestCode, final int itemIndex) {
        String message;
        DialogInterface.OnClickListener buttonListener;
        DialogInterface.OnCancelListener cancelListener;
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(com.obvavik.shelat.Audio98696.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Request codes map to sound types: 1 to ringtone type 1, 2 to notification type 2,
            // and 3 to alarm type 4.
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSIONS:
                    setSoundFromItem(itemIndex, 1);
                    break;
                case REQUEST_NOTIFICATION_PERMISSIONS:
                    setSoundFromItem(itemIndex, 2);
                    break;
                case REQUEST_ALARM_PERMISSIONS:
                    setSoundFromItem(itemIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
            return;
        }
        // A rationale is wanted when the user has refused the permission before; the dialog
        // explains why storage access is needed before the system prompt appears again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(com.obvavik.shelat.Audio98696.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            message = getString(R.string.file_save_permission_request);
            buttonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK forwards to the system prompt with the stored request code, whose
                            // outcome arrives in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(com.obvavik.shelat.Audio98696.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            return;
                        case DialogInterface.BUTTON_NEUTRAL:
                        case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel, or any other button, abandons the request so a later permission
                        // result cannot act on a stale index.
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            return;
                    }
                }
            };
            // Dismissing the dialog with back or an outside touch abandons the request in the same
            // way as Cancel.
            cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            };
            showConfirmDialog(message, buttonListener, cancelListener);
            return;
        }
        // No rationale is needed, so the system prompt is shown straight away; the result arrives
        // in onRequestPermissionsResult with this request code.
        ActivityCompat.requestPermissions(com.obvavik.shelat.Audio98696.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives;
     * the cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is returned at
     * all. A device whose phone type is NONE hides the ringtone entry and refuses to set a
     * ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the user to grant the system write-settings permission. OK opens the system screen for
     * this package with request code 50, and onActivityResult checks the grant and continues with
     * setSoundWithPermission using the stored pending pair. Cancel or dismissal clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
        String message;
        DialogInterface.OnClickListener buttonListener;
        DialogInterface.OnCancelListener cancelListener;
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        message = getString(R.string.write_settings_permission_request);
        buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        @SuppressLint("InlinedApi") Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package, given by its
                        // fixed package name.
                        intent.setData(Uri.parse("package:com.obvavik.shelat"));
                        Audio98696.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        };
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Sounds are copied to external storage, so setSoundFromItem refuses to run unless the storage
     * state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Looks the view up lazily and caches it; if the layout lacks the view, the text is silently
     * dropped. onStop does not clear this cache, unlike titleView and seekBar.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) com.obvavik.shelat.Audio98696.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) com.obvavik.shelat.Audio98696.this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still reaches
     * the saved instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) com.obvavik.shelat.Audio98696.this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The pause button is shown only when playing is true and the service is working on this
     * activity's playlist; in every other case the play button is shown. At most one of the two is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playingThis = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) com.obvavik.shelat.Audio98696.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) com.obvavik.shelat.Audio98696.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The blinker may have left the time label INVISIBLE, so after stopping it the label is forced
     * back to VISIBLE. Nothing happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkToggler != null && currentTimeView != null) {
            blinkToggler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a bound cache service and a non-empty file name; the full path comes from the cache
     * service, and only the file's existence is checked.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * False for null and for the value stored in lastBadHtml, so a live stream whose status lookup
     * already failed is not fetched again. Callers pass an item uri.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Delivers fetched metadata to the UI. It may be called from a task callback, so it clears the
     * loader state immediately but posts the dialog work to uiHandler. The posted code dismisses
     * the progress dialog, fills the info fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataLoader = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast;
                    // A null info or the empty() value gives a title-only display with no listener
                    // block.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // For a live stream the current song title is added below the station
                            // title after a blank line, for example "Station", a blank line, then
                            // "Song".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status 0 is shown as offline and any other value as online, followed by
                        // listener counts, peak, maximum and bitrate on separate lines.
                        shoutcast = getString(info.status == 0 ? R.string.metadata_status_offline :
                                R.string.metadata_status_online) + newline
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked here; for non-stream items the metadata
                    // callback fills them afterwards and recreates the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result always opens scrolled to the top; only a recreated dialog
                    // gets its saved offset back.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reads the repeat mode from the shared audio preferences. OFF is the default when the key is
     * absent, and valueOf throws IllegalArgumentException if a stored string is not a constant
     * name. Null comes back only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String saved = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(saved);
        }
        return repeatMode;
    }

    /**
     * Falls back from the stored preference to the playlist's own mode, then the service's mode,
     * then OFF. The fallbacks apply only when loadRepeatModePref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * OFF shows the plain repeat icon in the muted tint; ONE_TRACK shows the repeat-one icon in
     * the accent colour; ALL_TRACKS shows the plain icon in the accent colour. The SRC_IN filter
     * applied at the end gives the icon its final colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(com.obvavik.shelat.Audio98696.this, R.attr.colorPrimary));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * and the stored preference. The toast appears only for non-empty text, so the menu paths,
     * which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // update the service's repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // update the playlist's repeat mode
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // update the indicator
        updateRepeatIndicator(mode);
        // remember the setting
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before the next
                // getRepeatMode call reads it back.
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Starts playback of one row. The playlist's current index is moved even if the method then
     * returns early for a missing item or service. The service receives this playlist from
     * position 0 with auto-resume off, and a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is assigned in onCreate, so this needs onCreate to have run; the adapter
        // may still be missing if refreshList has not created it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Dropping the cached title view makes the next updateSeekBarState take the title from the
        // service, because a null titleView is one of its triggers.
        titleView = null;
        // Without a bound service the play intent is also used to bind, and onServiceConnected
        // then refreshes the seek bar; with a bound service the seek bar is refreshed here.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarState();
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid and holds an
     * item, the item is not a live stream, and a ringtone has telephony. Each failure shows its
     * own toast. On success SetRingtoneService gets the item, the playlist folder and the sound
     * type, and reports back through SetRingtoneReceiver broadcasts.
     */
    private void setSoundFromItem(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(com.obvavik.shelat.Audio98696.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, then the indicator
     * and the stored preference. Only SHUFFLE reorders anything; SEQUENTIAL just records the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder says its order differs
                // from the local list's, so it is not reshuffled away from the order just produced
                // locally. With no local playlist it is always reshuffled.
                boolean isNewPlaylist = true;
                if (playlist != null) {
                    isNewPlaylist = !audioServicePlaylist.hasSameOrder(playlist);
                }
                if (isNewPlaylist) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // remember the setting
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // "PLAYLIST_MODE" holds the shuffle mode name, while "REPEAT_MODE" holds the
                // repeat mode.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL is the default when nothing is stored; an unknown stored name makes valueOf
     * throw. Null comes back only without a preferences object.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
        return shuffleMode;
    }

    /**
     * Same fallback chain as getRepeatMode: preference, then local playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the current drawable and switches to the accent colour; SEQUENTIAL and any
     * other value reset the drawable and use the muted tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
     * is no older than maxAge milliseconds. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.obvavik.shelat.Audio98696.PlaylistManager.action.LOAD", null,
            com.obvavik.shelat.Audio98696.this, Audio98696_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98696_playlist.json");
        loadPlaylistIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Builds a playlist from id, source, modes and owner alone, hands it to the manager through
     * its static setter, then starts EXPAND with the resource array ids. The manager saves after
     * expanding, and the refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.obvavik.shelat.Audio98696.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio98696_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio98696/playlist_63";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = com.obvavik.shelat.Audio98696.this.getClass().getName();
        Playlist pl = builder.build();
        // The manager reads this static playlist when it handles the EXPAND intent, so it is set
        // before startService.
        Audio98696_PlaylistManager.setCurrentPlaylist(pl);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio98696_track_files);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio98696_track_titles);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio98696_track_descriptions);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio98696_track_types);
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98696_playlist.json");
        expandIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshMenuItem();
    }

    /**
     * The playlist is handed over through the manager's static field before the SAVE intent is
     * sent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.obvavik.shelat.Audio98696.PlaylistManager.action.SAVE", null, com.obvavik.shelat.Audio98696.this, Audio98696_PlaylistManager.class);
        saveIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio98696_playlist.json");
        Audio98696_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Uses the activity-private preferences, separate from the shared audio preferences, and
     * scrolls to the saved first row, or to row 0 when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on first use or gives it the current playlist, restores the scroll
     * position, then handles auto-play. Without a playlist or a service it returns before touching
     * the auto-play fields, so onServiceConnected can still act on them.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio98696));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }
        // Auto-play starts only when the service is stopped, or is paused on a different playlist;
        // a playing service, or a paused one on this list, is left alone. For example
        // autoPlayTrack 3 with the service paused on another list plays row 3. The explicit track
        // is consumed either way.
        if (autoPlayTrack >= 0) {
            boolean playingServiceList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingServiceList)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (!autoPlayPending) {
            return;
        } else {
            boolean playingServiceList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingServiceList)) {
                playTrackAt(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Stores the first fully visible row, using 0 when none is, together with the player state and
     * current track index, in the activity-private preferences read by restoreListPosition.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    // write the playback state and track position
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    // hands a newly loaded playlist to the audio service
    private void mergePlaylist(Playlist newPlaylist) {
        // Callers have already stored the new list in the playlist field, so the isEqualTo check
        // compares the service's list with the new one. If they differ and the service's list does
        // not match the new one, the service keeps its own list and nothing is changed.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (serviceList.matches(newPlaylist)) {
                        // The service's index is kept while it still points at the item being
                        // played. Otherwise the current item is looked up in the new list, first
                        // as an item and then by uri. For example index -1 and a current item
                        // whose uri sits at row 5 of the new list gives index 5.
                        int index = serviceList.getCurrentIndex();
                        if (index == -1 ||
                            !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                    } else {
                        return;
                    }
                }
                // The playback state is copied so the new list reflects whether the service is
                // playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The service restarts its position tracking at 0 for the new list; a service with no
            // list receives the new one directly.
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast instance is reused, so rapid toggles replace its text instead of queuing a
     * separate toast each time.
     */
    private Toast toast = null;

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
     * A preferences file with a fixed name rather than a per-activity one; the repeat and shuffle
     * modes live here.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * True whenever the service's playlist matches this activity's playlist, whatever the playback
     * state; false without a service or a playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: 2 is the
     * info view and 3 the progress spinner.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Replaces the refresh item with a progress view. Before the menu exists it only sets
     * progressWhenReady, and onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any deferred spinner request.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    private MenuItem refreshMenuItem;

    /**
     * Works out the accent and tint colours and paints the transport controls. A value of -1 takes
     * the accent from the toolbar theme's primary text colour; any other value is used as the
     * accent directly. The tint is the theme's secondary text colour derived from the accent, and
     * falls back to the accent when no toolbar theme resolves.
     */
    private void applyToolbarTheme(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            accentColor = toolbarSwatchColor;
        }

        tintColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the muted tint; updateShuffleIndicator and
        // updateRepeatIndicator later choose the accent for active modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Created with the no-argument constructor on the thread that constructs the activity, so its
     * posts run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Ticker for the seek bar and time label. It reschedules itself every 1000 ms through
     * seekBar.postDelayed only while the service is playing, so it stops after a pause or stop, or
     * once seekBar is null. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    String currentText = null;
                    if (current != -1) {
                        seekBar.setProgress(current);
                        currentText = TimeFormatter.format(current);
                        setCurrentTimeText(currentText);
                    } else {
                        seekBar.setProgress(current);
                        currentText = "0:00";
                        setCurrentTimeText(currentText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Syncs the whole control strip with the service. When the service is on this playlist it
     * enables the seek bar, sets its maximum to the duration, shows the position and total, starts
     * the ticker while playing and attaches the drag listener. Otherwise it disables the bar,
     * zeroes both times, shows no_track, stops the blinking and redraws the rows. The seek bar is
     * looked up again on every call.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) com.obvavik.shelat.Audio98696.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            final boolean playingCurrentPlaylist = audioService != null && isPlayingCurrentPlaylist();
            if (playingCurrentPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    String status = null;
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, no text has been set, or the title still reads no_track, so an
                    // error message stays in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        status = audioService.getNowPlayingText();
                        setTrackTitle(status);
                    }
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        status = TimeFormatter.format(current);
                    } else {
                        seekBar.setProgress(0);
                        status = "0:00";
                    }
                    setCurrentTimeText(status);
                    int total = audioService.getDuration();
                    // Duration -1 means unknown and is shown as "0:00" rather than formatted.
                    if (total != -1) {
                        status = TimeFormatter.format(total);
                    } else {
                        status = "0:00";
                    }
                    setTotalTimeText(status);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // noop
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // noop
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
     * Bound cache service, set in cacheConnection and used for cache file paths, downloads and
     * progress resets.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache-state sync; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    /**
     * On connect: take the service from the binder, refresh the controls, and start blinking if
     * this list is paused. Then reconcile playlists: an empty service receives this list; a
     * matching one replaces the local list and becomes the adapter's list; a different one is left
     * alone. Finally any pending auto-play runs and the indicators are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder is a ServiceBinder whose serviceRef gives the service instance.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBarState();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkToggler != null) {
                        blinkToggler.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(newPlaylist)) {
                    // The activity switches to the service's Playlist object so both report the
                    // same current index and state.
                    playlist = newPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // Unlike refreshList, auto-play here does not check the service state first.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private boolean serviceBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // Switches the cache to the shared "audio_cache.dat" file and requests a
            // merge-and-delete of "Audio98696_cache.dat".
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio98696_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // trackInfoTask is dropped together with the cache binding.
            trackInfoTask = null;
        }
    };
    private MetadataTask trackInfoTask;
    // permission request codes
    private final static int REQUEST_RINGTONE_PERMISSIONS = 1;
    private final static int REQUEST_NOTIFICATION_PERMISSIONS = 2;
    private final static int REQUEST_ALARM_PERMISSIONS = 3;

    /**
     * Receives playback broadcasts from AudioService. Every broadcast is ignored unless the
     * service is on this activity's playlist, so playback started from another screen does not
     * change this one. State changes update the buttons, seek bar, blinking and title and then
     * redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws for null
                // or an unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button at once, takes the title from the service
                    // and resets position to 0:00 before any audio plays.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing runs the full sync, which also sets the seek bar maximum and
                        // starts the ticker.
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the time label.
                        updatePlayPauseButtons(false);
                        if (blinkToggler != null) {
                            blinkToggler.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) com.obvavik.shelat.Audio98696.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows redraw after every state change so their per-row indicators follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. A non-empty one is blanked when the
                // service is stopped and the title is not no_track, the same rule as the Stopped
                // case.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Visibility phase for the blink; each tick shows the time label if this is true, hides it
     * otherwise, then flips it.
     */
    private boolean titleVisible = false;
    // blinks the current time while playback is paused
    private Blinker blinkToggler = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until the time view has been looked up by setCurrentTimeText.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. For LOADED and EXPANDED it keeps the current repeat
     * and shuffle modes, swaps in the manager's static playlist, merges it into the service,
     * refreshes the list and redraws the indicators. NOT_LOADED falls back to expanding from
     * resources, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio98696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service counts as on this
                // list when it has none or its list matches the previous one.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    if (pl == null || pl.matches(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }
                // keep the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio98696_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    // When this screen owned playback, the service gets the new object even where
                    // mergePlaylist returned early.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarState();
                    // A list that is paused in the service resumes blinking after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkToggler != null) {
                                blinkToggler.start();
                            }
                        }
                    }
                }
            } else if ("com.obvavik.shelat.Audio98696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, or it was older than the allowed age, so the list is
                // rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.obvavik.shelat.Audio98696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED except for saving, which the manager does itself because
                // expandPlaylist sets SAVE_AFTER_EXPANDING.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    if (pl == null || pl.matches(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }
                // keep the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio98696_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager supplied no playlist.
                hideRefreshMenuItem();
            } else if ("com.obvavik.shelat.Audio98696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.obvavik.shelat.Audio98696.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise. Only ERROR_EXPANDING is handled.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // cache sync task: brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Must be assigned before execute: doInBackground reads the playlist, services and views
         * through it without a null check.
         */
        Audio98696 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dirty = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cached files count only on Wi-Fi, while queued downloads start on any
                // connection.
                boolean cachingAllowed = NetworkState.isWifi();
                boolean downloadingAllowed = NetworkState.isOnline();

                if (activity.audioService != null) {
                    // Only when the service is on this playlist is its current item compared with
                    // each row; otherwise AudioItem.empty() is used in its place.
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentItem = null;
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentlyPlaying = item.isSameTrack(currentItem);

                            // mark all cached items as present or absent
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Pinned items are marked not downloaded when the file is missing.
                                // Off Wi-Fi, cached is always false, so pinned items are marked
                                // even when the file exists.
                                if (cacheItem.pinned) {
                                    boolean cached = cachingAllowed && activity.cacheFileExists(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cachingAllowed && activity.cacheFileExists(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // sync downloading
                                if (downloadingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !currentlyPlaying) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // sync currently playing state
                            if (playingPlaylist && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // mark all cached items as present or absent
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cached = cachingAllowed && activity.cacheFileExists(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cachingAllowed && activity.cacheFileExists(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // True when any item's cache state was changed, which tells onPostExecute to redraw
            // the rows.
            return dirty;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only for a task that was not cancelled and changed something.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio98696");
    }

    /**
     * Builds a row's long-press menu. The group id names the action and the item id carries the
     * row position, which is how onContextItemSelected decodes the choice. For example choosing
     * Alarm on row 5 arrives as group 3, id 5, and leads to sound type 4. Nothing is added for an
     * invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row holds an item; an empty row gets the
                // generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, while notification and alarm depend only on their
            // flags.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (share_audio98696flag) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates the shared audio_main layout; the music controls come from a ViewStub inflated
        // in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio98696_activity_title);
    }

    /**
     * The activity is being destroyed.
     */
    @Override
    public void onDestroy() {
        // Stops the blinker so no more ticks touch the views, cancels any metadata task with
        // interruption, and drops the pending item and the service reference.
        blinkToggler.stop();
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * About to pause the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The first visible row and player state are saved every time the activity leaves the
        // foreground, so restoreListPosition has a fresh value.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * From API 23 (M) changing system sounds needs the user-granted write-settings permission;
     * earlier versions always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If access was granted, the
        // stored request continues into the storage permission step; otherwise the pending pair is
        // dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both pending values must still be set; cancelling the earlier dialog would
                    // have reset them to -1.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fill in the dialog before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query the station's status through StreamInfoTask2, unless the
                    // same uri already failed, in which case only the title is shown.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only these two error codes remember the uri, so a later
                                    // request for that stream goes straight to the title-only
                                    // view.
                                    if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                            metadataLoader = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Non-stream items read tags through a TrackInfoCallback, shared by the
                        // asset path and the stream path.
                        final TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The dialog appears first with the title and description only,
                                // and the tag fields follow in a second posted step.
                                showTrackInfo(item, TrackInfo2.empty());
                                // Posted after showTrackInfo's runnable, which blanks these fields.
                                if (info != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            // Removing and showing again rebuilds the dialog, so
                                            // onCreateDialog inflates a new view and
                                            // onPrepareDialog copies in the new artist, album and
                                            // year.
                                            removeDialog(DIALOG_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataLoader = assetTask;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "tracks" and uri "a.mp3" give "tracks/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataLoader = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }

                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            metadataLoader = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a restore without one, the progress
                    // dialog is removed and a toast reports that no info is available.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                showingTrackInfo = false;
                                Toast.makeText(Audio98696.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Every section is filled only when the flag is set and the view has been
                // inflated. A section with an empty value has its heading, divider and text
                // hidden, so only known details show.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String trackTitle = trackInfoTitle;
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleText.setText(trackTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setText(trackInfoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setText(trackInfoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setText(trackInfoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setText(trackInfoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setText(trackInfoDescription);
                            trackInfoDescriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out; scrolling earlier could be cut short because the
                                // content has no height yet.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Creates the managed dialogs. The progress dialog's cancel stops the metadata task and
     * removes the dialog so the next show builds a new one. The info dialog inflates
     * trackInfoView, which onPrepareDialog and onSaveInstanceState both read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because the AlertDialog does not hand it back, and
                // onPrepareDialog fills it later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then either pins Share as an always-shown action with its icon or
     * removes it. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (share_as_action_audio98696flag) {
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
            if (progressWhenReady) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base activity's three-argument variant with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the radio entries that match the current shuffle and repeat modes; OFF keeps
     * repeat_mode_off as its default entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Audio Shuffle
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }
                MenuItem menuItem = shuffleMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Repeat Mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Returns true for the actions handled here; everything else, including the shuffle
        // choices, whose handled flag stays false, is passed to super.onOptionsItemSelected.
        final int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Each repeat choice applies only with a playlist and shows no toast.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio98696");
                handled = true;
                break;
            case R.id.share:
                String msg = "";
                // With a track in the service the text is "listening to" plus the service's
                // now-playing text, unless that is no_track, followed by the uri for remote items.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else {
                    // Without a service track, the playlist's current item is described instead,
                    // if there is one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (msg.length() == 0) {
                    // When nothing else applies, the text names the app.
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Process the result of a permission request.
     *
     * @param requestCode  The code of the request which was completed.
     * @param permissions  The permissions that were requested.
     * @param grantResults The results of the requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSIONS:
                // An empty results array, which the platform may deliver when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, 1);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSIONS:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingItemIndex, 2);
                }
                break;
            case REQUEST_ALARM_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Save the instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingItemIndex", pendingItemIndex);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key "LastBad7Html" is spelled the same way here and in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only when the info dialog is up; otherwise
        // the last stored value is kept in the field, but it is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Initialize the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio98696_activity_title);

        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the music_controls layout gives its root, so later lookups
            // by that id still work.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsViewStub.inflate();
            if (musicControlsView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) com.obvavik.shelat.Audio98696.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(com.obvavik.shelat.Audio98696.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(com.obvavik.shelat.Audio98696.this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(com.obvavik.shelat.Audio98696.this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(com.obvavik.shelat.Audio98696.this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(com.obvavik.shelat.Audio98696.this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(com.obvavik.shelat.Audio98696.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count changes do not resize the RecyclerView, which lets it skip re-measuring
        // itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share fallback uses it for the app name.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(com.obvavik.shelat.Audio98696.this);
        }

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved in-flight fetch counts as showing info, which makes loadPlaylist accept only
            // a saved list of age 0.
            if (pendingItem != null) {
                showingInfo = true;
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
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so rotating the screen does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Audio98696_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio98696_track_types,
                R.array.Audio98696_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day is the usual limit on the saved list's age; while info is being shown or
                // fetched, 0 is passed instead.
                long maxAge = showingInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio98696/playlist_63";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio98696_track_files,
                    R.array.Audio98696_track_titles, R.array.Audio98696_track_descriptions,
                    R.array.Audio98696_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = com.obvavik.shelat.Audio98696.this.getClass().getName();
                // A list that needs no expanding is built directly from the four resource arrays
                // with the stored modes, and shown at once.
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A fresh start still works out whether refresh is needed; after recreation the
            // restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio98696_track_types,
                    R.array.Audio98696_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is already running, the spinner is shown, or deferred until the menu
            // exists.
            if (Audio98696_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(com.obvavik.shelat.Audio98696.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Reads the player type, binds the playback and cache services once per start, registers the
     * three local receivers, and syncs the controls. Until onServiceConnected arrives, the sync
     * shows the idle state, or whatever the previous service reference reports.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts either service if it is not running, and onServiceConnected
            // fires once the binding completes.
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");
            // The filters add CATEGORY_DEFAULT, so the service broadcasts must carry that category
            // to reach these receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // register for SetRingtone broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // register for PlaylistManager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio98696.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio98696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio98696.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio98696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio98696.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio98696_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers bindings still in progress, so both connections are released even
        // before onServiceConnected has run.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again on the next start.
        titleView = null;
        seekBar = null;
        // The spinner is hidden because the receiver that would hide it is no longer registered.
        hideRefreshMenuItem();
    }

    /**
     * Handles the transport buttons. Play gives the service this playlist and starts at the
     * playlist's current index, which may be -1 when none is set. Prev and next go to the service
     * when it is on this list; otherwise they only move the local current row and redraw. Shuffle
     * toggles its mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio98696");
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
                // isPlayingCurrentPlaylist returns false without a service, so the service is
                // never touched here when it is null.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(com.obvavik.shelat.Audio98696.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(com.obvavik.shelat.Audio98696.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Starting colours, used until applyToolbarTheme replaces them.
     */
    protected int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * -1 means no swatch colour arrived, so the controls keep their background; any other colour
     * fills the controls strip. The theme is then passed to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int clr, int theme) {
        if (clr != -1) {
            toolbarColor = clr;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(theme);
    }

    /**
     * Only expandable lists are refreshed on return. EXPANDED rebuilds the list from resources,
     * and SAVED reloads it only if the file is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        AdManager.refresh();
        PlaylistStatus status = Audio98696_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(com.obvavik.shelat.Audio98696.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Decodes a long-press choice: the item id is the row and the group id is the action. 1 to 3
     * set a sound, 4 shares, 6 shows track info, 11 downloads then plays, 12 downloads, 13 cancels
     * a download, 14 and 15 play, 16 pauses, 17 stops, 18 restarts from zero and 19 deletes the
     * download. Unknown groups and NO_POSITION go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        boolean logPlay = false;
        switch (group) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first; only then does the storage
                    // permission step run.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE_PERMISSIONS, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_PERMISSIONS, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSIONS, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_PERMISSIONS, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSIONS, trackIndex);
                    }
                }
                break;
            case 4:
                if (share_audio98696flag) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // An out-of-range index gives a null item and the error toast.
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareMessage = nowPlayingText(audioItem);
                            // nowPlayingText always wraps its result in the listening_to format,
                            // so this app-name fallback only applies to an empty formatted string.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(Audio98696.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio98696.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item is stored before the progress dialog appears, because
                        // onPrepareDialog reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, so an earlier pending play
                        // is not reused or overwritten by a later one with an equal intent.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String audioItemName = audioItem.title;
                        final Intent playIntent = new Intent(
                            "com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio98696_PlaylistManager.getActionPrefix());
                        if (audioItemName != null && !audioItemName.isEmpty()) {
                            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", audioItemName);
                        }
                        // The play intent carries a pending load intent, so the playlist can be
                        // loaded again before the downloaded track is played.
                        final Intent loadIntent = Audio98696_PlaylistManager.createLoadIntent(Audio98696.this, "Audio98696_playlist.json");
                        playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio98696.this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent afterDownload = PendingIntent.getService(Audio98696.this, requestCode, playIntent, 0);
                        if (afterDownload != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, afterDownload);
                            } else {
                                // Without a bound cache service the download is started through an
                                // intent that carries the same pending play intent.
                                Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", afterDownload);
                                startService(downloadIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(Audio98696.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(trackIndex);
                logPlay = true;
                break;
            case 16: {
                // Pause and stop act only when the row is the current one in the playlist the
                // service is on; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean requestRefresh = false;
                    // The current row is sought back to 0 in the service and its stored cache
                    // progress reset; any other row just has its stored progress reset when the
                    // cache service is bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        requestRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        requestRefresh = true;
                    }
                    if (requestRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Only the play-type actions 11, 14 and 15 log an analytics play event.
        if (logPlay) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio98696");
        }
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 until onCreate resolves the app name resource.
     */
    int appNameResId = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        // noop
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
