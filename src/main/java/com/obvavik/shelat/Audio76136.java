/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and hands it to a bound AudioService for playback, while a second binding to
 * AudioCacheService manages downloaded copies of tracks. Playlist loading goes through the
 * Audio76136_PlaylistManager service, whose local broadcasts come back to PlaylistManagerReceiver;
 * playback state comes back through AudioServiceReceiver, and both refresh the seek bar, time
 * labels, title and play/pause buttons. Bindings and receivers are set up in onStart and released
 * in onStop. Setting a track as a device sound walks a chain of write-settings and storage
 * permission requests, which keeps its pending request code and track index in two fields across
 * callbacks and recreation.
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
 * One instance is the list adapter's item-click and context-menu listener and the click listener
 * for the player control buttons, so row taps, long-press menus and transport buttons all arrive
 * here.
 */
public class Audio76136 extends AndromoActivity
        implements
            PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
            View.OnClickListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so it is shared by all instances of this activity; isParentReachable asks it whether
     * the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Cancelled and cleared in onStop, so a running cache scan does not outlive the visible
     * activity.
     */
    private Audio76136.CacheSyncTask cacheSyncTask;
    /**
     * Set by cacheConnection once the binding completes and null before that. Several context-menu
     * actions check it and, when it is null, start AudioCacheService with an explicit intent
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask infoTask;
    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the three
     * receivers, so it must exist before onStart runs, which the activity lifecycle order
     * provides.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stays -1 until onCreate resolves the app name resource through AppUtils. The share actions
     * use it for their fallback text when nothing is playing.
     */
    int appNameResId = -1;

    /**
     * -1 means no device-sound request is pending. The values 1, 2 and 3 mean ringtone,
     * notification sound and alarm sound, matching the context menu group ids and the cases in
     * onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist index of the track waiting to become a device sound, or -1. Together with
     * pendingRequestCode it survives the permission dialog, the system settings screen and
     * recreation, through onSaveInstanceState.
     */
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart with the value from PodcastPreferences; the STREAM default applies only
     * before the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The running track-info task. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it once a result is on its way to the screen.
     */
    TrackInfoTask currentTask;
    /**
     * Holds the uri of the last live stream whose metadata request returned nothing.
     * isNewLastBadHtml compares against it so that stream is not queried again. The stream-info
     * listener writes it, and it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Created lazily and reused by showToast, so quick successive messages replace the text of one
     * toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Both colors start with the same value until applyThemeColors replaces them. normalColor
     * tints the transport buttons and time/title text, and it marks the shuffle or repeat icon
     * when that mode is on.
     */
    private int normalColor = -536870913;
    /**
     * Used for the shuffle icon in SEQUENTIAL mode and the repeat icon in OFF mode.
     * applyThemeColors derives it from the toolbar theme's secondary text color.
     */
    private int activeColor = -536870913;

    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected. playTrack checks it to
     * decide between binding and refreshing the UI directly.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before the
     * connection callback arrives. onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the matching context-menu entries and their handlers in
     * onContextItemSelected; shareOnActionBar decides whether the share item is pinned to the
     * action bar or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    /**
     * Builds the share text for one item, passing the result through R.string.listening_to. For
     * example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". If the
     * item has a URL, a space and the uri follow. With a null item, or an item with no title and
     * no uri, the format string receives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {

        // create a string like this:
        //
        //      Title (Artist, Album, Year)
        //
        String titleString = "";
        // A null item leaves titleString empty.
        if (item != null) {
            String title = item.title;
            if (title != null && (title.length() > 0)) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays as it is, for example "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String s = title + " (";
                    // Fields are joined with ", " in the fixed order artist, album, year, and
                    // missing ones are skipped. Album alone with year gives "Song (Album, 1999)".
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                    title = s;
                }

                // Appends the raw uri after the decorated title when the item reports a URL.
                if (item.hasUrl()) {
                    titleString = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    titleString = title;
                }
            } else {
                // With no title, the uri itself becomes the text, without any artist or album
                // decoration.
                String uri = item.uri;
                if (uri != null && (uri.length() > 0)) {
                    titleString = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, titleString);
    }

    /**
     * Requests user permission for writing to external file
     * storage. The grant/deny user input is received by
     * {@link #onRequestPermissionsResult(int, String[], int[])}.
     */
    private void requestStoragePermissionAndSet(
            int requestCode, int trackIndex) {

        // save these values for when we get called back from
        // onRequestPermissionsResult
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // ask the user for permission to write to external storage
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // There are three outcomes. If the permission is not granted and a rationale is due, a
        // confirm dialog appears and its OK repeats the request. If it is not granted and no
        // rationale is due, the system request goes out directly. If it is already granted, the
        // sound is set now and the pending values are cleared.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // see if we need to show an explanation to the user
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {

                // the user has previously denied permission, so we
                // should show a dialog explaining why we need it and
                // try again
                String message = getString(
                        R.string.file_save_permission_request);

                // showConfirmDialog attaches this one listener to both the OK and Cancel buttons,
                // so the switch on which tells them apart.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        switch (which) {
                            // The request carries the saved pendingRequestCode, so
                            // onRequestPermissionsResult can route the answer to the right sound
                            // type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask for the permission
                                ActivityCompat.requestPermissions(
                                        Audio76136.this,
                                        new String[] {
                                            Manifest
                                                .permission
                                                .WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // the user doesn't want to try again,
                                // so clear pending values
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Back presses and taps outside the dialog reach only this cancel listener, not
                // the click listener, so the pending values are cleared here as well.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // the user doesn't want to try again, so
                        // clear pending values
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // The dialog is shown and the method returns at once. The pending values stay set
                // until the user answers or onRequestPermissionsResult runs.
                showConfirmDialog(message, listener,
                        cancelListener);
                return;
            }

            // the user hasn't been asked for permission and
            // there's no need to explain it to them, so go ahead
            // and request it
            ActivityCompat.requestPermissions(
                    this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, requestCode);
            // The pending values are deliberately left set, because onRequestPermissionsResult
            // reads pendingTrackIndex to finish the job and then clears them.
            return;
        }

        // already granted, so do this now
        switch (requestCode) {
        // Request codes 1, 2 and 3 select ringtone, notification and alarm; they match the context
        // menu group ids and the cases in onRequestPermissionsResult.
        case 1:
            setDeviceSound(trackIndex,
                    RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setDeviceSound(trackIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setDeviceSound(trackIndex,
                    RingtoneManager.TYPE_ALARM);
            break;
        // An unrecognised code sets nothing but still reaches the clearing below.
        default:
            break;
        }

        // clear pending values
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the file name and
     * how old a saved copy may be. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver; the second case leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // ask the playlist manager to load the playlist
        Intent intent = new Intent(
                "com.obvavik.shelat.Audio76136.PlaylistManager.action.LOAD",
                null, this, Audio76136_PlaylistManager.class);
        // This file name must match the one used by expandPlaylist, savePlaylist and the reload
        // intent built for cached autoplay, so all of them refer to the same saved playlist.
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
                "Audio76136_playlist.json");
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * These fields are a snapshot of what the track info dialog shows. showTrackInfo and the
     * track-info callback fill them, onPrepareDialog reads them, and they are saved and restored
     * so the dialog survives recreation with its scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Clears currentTask and pendingItem at once on the calling thread, then posts the UI work to
     * the handler so it runs on the main thread. For example, item title "Radio" with song title
     * "Live Set" gives "Radio", two line separators, then "Live Set". Artist, album and year are
     * blanked here; for non-stream tracks the info callback fills them in afterwards.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // close the "getting track info" dialog
                    removeDialog(3);

                    String s = "";
                    // A null info, or the shared TrackInfo2.empty() instance compared by
                    // reference, gives the plain item title and leaves the shoutcast text empty.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the "online" string and zero selects
                        // "offline". Each following statistic goes on its own line, formatted by
                        // its string resource.
                        s = getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                        s += eol;
                        s += getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners);
                        s += eol;
                        s += getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners);
                        s += eol;
                        s += getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners);
                        s += eol;
                        s += getString(
                            R.string.metadata_bitrate,
                            info.bitrate);
                    }
                    // When there is no stream info this stays "", and onPrepareDialog then hides
                    // the whole shoutcast section.
                    trackInfoShoutcast = s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly shown dialog starts at the top; only a restored dialog keeps a
                    // saved scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // show the track info dialog
                    showDialog(2);

                    Audio76136.this.isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * In SHUFFLE mode the current drawable is kept and tinted normalColor. SEQUENTIAL, and any
     * other value, sets the shuffle drawable explicitly and tints it activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton button = 
            (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch(shuffleMode) {
            case SHUFFLE:
                color = normalColor;
                break;
            case SEQUENTIAL:
            default:
                button.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                color = activeColor;
                break;
            }
            button.setColorFilter(color,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, refreshes the icon,
     * stores the mode name under "PLAYLIST_MODE" and shows the optional toast. Only the SHUFFLE
     * case reorders tracks; switching to SEQUENTIAL only changes the field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String message) {

        // set the shuffle mode in the local playlist
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // set the shuffle mode in the service playlist if necessary
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle it if the local playlist wasn't the
                // same one
                boolean shuffle =
                    (this.playlist != null) ?
                        !servicePlaylist.hasSameOrder(
                            this.playlist) :
                        true;
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // save the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum constant name is stored, and loadSavedShuffleMode parses it with
                // valueOf, so renaming a ShuffleMode constant would make a stored old name throw
                // IllegalArgumentException there.
                editor.putString("PLAYLIST_MODE",
                    mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * ending tinted with normalColor. OFF, and any other value, shows the plain drawable tinted
     * activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)
            findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;
            switch(repeatMode) {
            case ONE_TRACK:
                view.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                color = normalColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(
                    ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                color = normalColor;
                break;
            case OFF:
            default:
                view.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                color = activeColor;
                break;
            }
 
            // This SRC_IN filter is applied last and sets the final tint for whichever case ran.
            view.setColorFilter(color,
                    android.graphics.PorterDuff.Mode.SRC_IN); 
        }
    }

    /**
     * Sets the mode on the service first, then the local playlist, then the icon, then stores the
     * mode name under "REPEAT_MODE" for loadSavedRepeatMode to parse. The toast is skipped for a
     * null or empty message, which the menu handlers pass.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message) {

        // set the repeat mode in the service player
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        // set the repeat mode in the local playlist
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // save the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                    mode.name());
                // A synchronous commit, so getRepeatMode and onPrepareOptionsMenu read the new
                // value immediately.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener is used for OK and Cancel, so callers must switch on the button id;
     * the cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(
            String message,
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
     * The playing flag is forced to false unless the service is playing this activity's playlist.
     * Exactly one of play and pause is then visible; both buttons are looked up lazily and skipped
     * if missing from the layout.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = (playing && isPlayingThisPlaylist());

        if (this.playButton == null) {
            this.playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml. For example, with
     * lastBadHtml "u1", passing "u1" gives false and passing "u2" gives true; null always gives
     * false.
     */
    private boolean isNewLastBadHtml(String html) {
        boolean newLastBadHtml = false;
        if (html != null && !html.equals(this.lastBadHtml)) {
            newLastBadHtml = true;
        }
        return newLastBadHtml;
    }

    /**
     * Saves the pending request and shows a confirm dialog. OK opens the system "modify system
     * settings" screen for this package with request code 50, and onActivityResult resumes the
     * chain from there; Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(
            int requestCode, int trackIndex) {

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String message = getString(
            R.string.write_settings_permission_request);

        DialogInterface.OnClickListener pickDialogListener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri makes the settings screen open directly on this app's
                        // entry.
                        Uri uri = Uri.parse(
                        "package:com.obvavik.shelat");
                        intent.setData(uri);
                        // Request code 50 is the value onActivityResult checks to recognise the
                        // return from this screen.
                        Audio76136.this.startActivityForResult(
                        intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // the user doesn't want to try again,
                        // so clear pending values
                        Audio76136.this.pendingRequestCode = -1;
                        Audio76136.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                // the user doesn't want to try again, so clear
                // pending values
                Audio76136.this.pendingRequestCode = -1;
                Audio76136.this.pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, pickDialogListener, cancelListener);
    }

    /**
     * Ignores null or empty messages. Otherwise it reuses one toast and swaps its text, so rapid
     * mode changes show the latest message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A themeGroupColor of -1 means "take the color from the toolbar theme"; any other value is
     * used as normalColor directly. activeColor is then derived from the toolbar theme's secondary
     * text color. Transport controls and time/title text get normalColor, and the shuffle and
     * repeat indicators get activeColor until updateShuffleIcon or updateRepeatIcon re-tints them
     * for their mode.
     */
    private void applyThemeColors(int themeGroupColor) {

        if (themeGroupColor == -1) {

            // get the color from the theme
            int themeResId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            // A resource id of 0 means the attribute did not resolve, and normalColor keeps
            // whatever value it had before.
            if (themeResId != 0) {
                this.normalColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, themeResId));
            }

        } else {
            this.normalColor = themeGroupColor;
        }

        // make an active color from the color on the theme
        this.activeColor = this.normalColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // normalColor is passed as the second argument so the secondary color is computed
            // against the color just chosen.
            this.activeColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    this.normalColor);
        }

        // apply the theme color to the layout
        ImageView playView =(ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.normalColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView =(ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.normalColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(
                R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.normalColor);
        }
        TextView currentTimeText = (TextView) findViewById(
                R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.normalColor);
        }
        ImageView prevView =(ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.normalColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView =(ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.normalColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView =(ImageView) findViewById(
                R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView =(ImageView) findViewById(
                R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(
                R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.normalColor);
        }
    }

    /**
     * Asks SetRingtoneService to set the ringtone, notification sound or
     * alarm sound with the track at the specified index from the
     * playlist.
     *
     * @param trackIndex is the index of a track in the playlist
     * @param soundType is the type of sound to set as a device sound.
     * One of {@link RingtoneManager#TYPE_RINGTONE},
     * {@link RingtoneManager#TYPE_NOTIFICATION} or
     * {@link RingtoneManager#TYPE_ALARM}.
     */
    private void setDeviceSound(int trackIndex, int soundType) {

        // The checks run in this order: external storage, playlist, valid index and item, live
        // stream, and a phone radio for ringtones. The first failure shows a long toast and stops.
        // If all pass, SetRingtoneService is started with the item, the playlist folder and the
        // sound type, and its result broadcasts reach SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            AudioItem item = null;
            // An out-of-range index leaves item null, which leads to the "could not get selected
            // item" toast below.
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            if (item != null) {
                // A live stream has no finite file to copy, so it is rejected with a message
                // naming the sound type.
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // make sure we have a phone radio for ringtones
                boolean hasPhoneRadio = hasPhoneRadio();
                // Only the ringtone type needs telephony; notification and alarm sounds are
                // allowed on devices without a phone radio.
                if (!hasPhoneRadio &&
                        soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // pass the request to SetRingtoneService
                Intent intent = new Intent(Audio76136.this,
                        SetRingtoneService.class);

                // pass along these extras
                intent.putExtra(
                        "com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM",
                        item);
                // The folder is sent so the service can locate asset files stored under the
                // playlist's folder.
                intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER",
                        this.playlist.folder);
                intent.putExtra(
                        "com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE",
                        soundType);

                // start it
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

    /**
     * Looks up the total-time label once and caches it; with no such view in the layout the call
     * does nothing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView =
                (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Polls the service position once a second while playback runs. Each run reschedules itself
     * through the seek bar's postDelayed only while isPlaying is true, so the loop ends by itself
     * on pause or stop. It also ends when onStop nulls the seek bar, because the null check then
     * skips the whole body.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null &&
                    Audio76136.this.seekBar != null) {
                int pos = audioService.getPosition();

                // A position of -1 means the service has none to report, so the label shows "0:00"
                // instead of a formatted time.
                if (pos != -1) {
                    Audio76136.this.seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Audio76136.this.seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // it's playing, so post a message to update this again in a
                // second
                if (audioService.isPlaying()) {
                    Audio76136.this.seekBar.postDelayed(
                            progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Records the index locally, then takes the item from the adapter to confirm the index exists.
     * It hands this playlist to the service from position 0 without auto-resume, and starts the
     * play action with TRACK_INDEX. Without an existing binding it binds with the same intent, and
     * onServiceConnected refreshes the UI; otherwise it refreshes directly. recyclerView must
     * already be set, which onCreate does.
     */
    private void playTrack(int trackIndex) {
        // remember the selected track index
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            // load the playlist into the service
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);

            // play the selected track
            Intent intent = new Intent(
                this.audioService.getPlayAction(), null,
                this, this.audioService.getClass());

            // pass along these extras
            intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
                    trackIndex);

            // start the player service
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi see a null titleView and
            // reload the title from the service's now-playing text for the new track.
            this.titleView = null;

            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Looks up the current-time label once and caches it. stopBlinking and the blinker also use
     * this cached view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Applies playback broadcasts to the UI. Every broadcast is ignored unless the service is
     * playing this activity's playlist. The STATE extra must be an exact PlaybackState name,
     * because valueOf throws on a null or unknown value.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {

                // get the new state
                String stateString =
                        intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra(
                        "com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // Preparing: shows the now-playing title, switches to the pause button, stops the
                // pause blink and resets the progress and time to zero while the new track loads.
                case Preparing:
                    if (Audio76136.this.audioService != null) {
                        setTitleText(
                            Audio76136.this.audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    stopBlinking();

                    if (Audio76136.this.seekBar != null) {
                        Audio76136.this.seekBar.setProgress(0);
                    }

                    // set current time text view
                    setCurrentTimeText("0:00");
                    break;
                // Playing: updatePlaybackUi reloads the duration and position and starts the
                // once-a-second progress polling.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);

                    stopBlinking();
                    break;
                // Paused: the blinker starts toggling the current-time label's visibility to
                // signal the pause.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (Audio76136.this.blinker != null) {
                        Audio76136.this.blinker.start();
                    }
                    break;
                // Stopped: the seek bar is looked up again if needed, because onStop may have
                // cleared the cached reference.
                case Stopped:
                    if (Audio76136.this.seekBar == null) {
                        Audio76136.this.seekBar =
                            (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (Audio76136.this.seekBar != null) {
                        Audio76136.this.seekBar.setProgress(0);
                    }

                    // set current time text view
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);

                    stopBlinking();

                    // The title is blanked after a stop unless it already shows the "no track"
                    // text, which stays on screen.
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                default:
                    break;
                }
                // After any state change the whole list is redrawn so rows can reflect the new
                // playing state.
                RecyclerView.Adapter adapter =
                    Audio76136.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {

                if (Audio76136.this.seekBar != null) {
                    // update the progress bar
                    int position = intent.getIntExtra(
                        "com.obvavik.shelat.extra.SEEK_POSITION", 0);

                    Audio76136.this.seekBar.setProgress(position);

                    // set current time
                    setCurrentTimeText(
                            TimeFormatter.format(position));
                }
                return;
            }
            if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String nowPlaying =
                        intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is shown as the "no track" string. A real text is
                // replaced by "" while the service is stopped, unless the title already shows "no
                // track". For example, a stopped service broadcasting "Song" over the title "Song"
                // gives "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTitleText(nowPlaying);
                return;
            }
            if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch(soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException(
                "Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }

    /**
     * Broadcast receiver for receiving broadcast Intents from
     * {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // nothing to do
        }
    }

    /**
     * Registered in onStart for both SetRingtoneService actions. Both are accepted, and neither
     * produces a UI change here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(
                    action)) {
                // nothing to do
            } else if ("com.obvavik.shelat.SetRingtoneService.ERROR".equals(
                    action)) {
                // nothing to do
            }
        }
    }

    /**
     * Reads "listIndex" from this activity's private preferences and scrolls there; a missing key
     * scrolls to position 0. The layout manager must exist, which onCreate provides.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex" for restoreScrollPosition. When no row
     * is fully visible the layout manager returns -1, which is stored as 0. The player state name
     * and current index are written alongside when a playlist exists.
     */
    private void saveListState() {

        if (layoutManager != null) {

            // save the first completely visible list position
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == -1) {
                top = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);

                    if (this.playlist != null) {
                        editor.putString("playerState",
                                this.playlist.playerState.name());
                        editor.putInt("currentTrack",
                                this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Only delegates; this activity reads its saved values in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu runs with needRefreshAction set; showRefreshAction
     * and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can start it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * May be replaced by the service's own instance in onServiceConnected when the two match, and
     * by the manager's playlist on load or expand broadcasts.
     */
    private Playlist playlist;
    /**
     * Handles the AudioService binding. On connect it takes the service instance, refreshes the
     * controls and restarts the pause blink if needed. It then reconciles the service's playlist
     * with the local one, runs a pending auto-play, and updates both mode icons.
     */
    private ServiceConnection playbackConnection =
            new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {

            // The binder is cast to ServiceBinder and the service is read through its reference;
            // updatePlaybackUi copes with a null result.
            ServiceBinder service = (ServiceBinder) binder;

            // get the service
            Audio76136.this.audioService =
                (AudioService) service.serviceRef.get();

            // set up playlist UI
            Audio76136.this.serviceBound = true;
            updatePlaybackUi();
            if (Audio76136.this.audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (Audio76136.this.audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (Audio76136.this.blinker != null) {
                            Audio76136.this.blinker.start();
                        }
                    }
                }
            }

            // check if we have a playlist
            if (Audio76136.this.playlist != null &&
                    Audio76136.this.audioService != null) {

                Playlist servicePlaylist =
                        Audio76136.this.audioService.getPlaylist();
                // An empty or absent service playlist is simply replaced with ours, starting from
                // position 0 without auto-resume, and nothing starts playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // the service doesn't have a playlist, so give it our
                    // playlist
                    Audio76136.this.audioService.setPlaylist(Audio76136.this.playlist);
                    Audio76136.this.audioService.startPosition = 0;
                    Audio76136.this.audioService.setAutoResume(false);

                } else {

                    // the service has a playlist
                    // use it if it is the same playlist in case the
                    // currently playing index has changed
                    if (Audio76136.this.playlist.matches(servicePlaylist)) {

                        // it is the same playlist, so remember the service
                        // one and use it from now on without changing the
                        // currently playing track
                        Audio76136.this.playlist = servicePlaylist;
                        Audio76136.this.audioService.startPosition = 0;
                        Audio76136.this.audioService.setAutoResume(false);

                        // update the playlist UI
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) Audio76136.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack, taken from the launching intent, wins over autoPlayPending.
                // Either one is consumed after a single use, so reconnecting does not restart
                // playback.
                if (Audio76136.this.autoPlayTrack >= 0) {
                    playTrack(Audio76136.this.autoPlayTrack);
                    Audio76136.this.autoPlayTrack = -1;
                    Audio76136.this.autoPlayPending = false;
                } else if (Audio76136.this.autoPlayPending == true) {
                    playTrack(0);
                    Audio76136.this.autoPlayPending = false;
                }
            }

            // update the shuffle icon if needed
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The icons follow the stored preference first, through getShuffleMode and
            // getRepeatMode.
            updateShuffleIcon(shuffleMode);

            // update the repeat icon if needed
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy clears
            // it.
            Audio76136.this.serviceBound = false;
        }
    };

    /**
     * Handles the AudioCacheService binding. On connect the service is pointed at the shared cache
     * file "audio_cache.dat" and then asked to merge in and delete this activity's own file
     * "Audio76136_cache.dat".
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {

            ServiceBinder service = (ServiceBinder) binder;

            // get the service
            Audio76136.this.audioCacheService =
                (AudioCacheService) service.serviceRef.get();

            // select the legacy cache file
            Audio76136.this.cacheServiceBound = true;
            Audio76136.this.audioCacheService.switchToCache(
                    "audio_cache.dat");

            // merge it with this activity's cache
            Audio76136.this.audioCacheService.requestMergeAndDelete(
                    "Audio76136_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the info task reference; audioCacheService itself is left
            // as it was.
            Audio76136.this.cacheServiceBound = false;
            Audio76136.this.infoTask = null;
        }
    };

    /**
     * Parses the stored mode name, defaulting to OFF when the key is missing. The result is null
     * only when getPrefs returns null, so a missing key gives OFF without looking at the playlist.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // get the repeat mode
        return (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same as the repeat version, with SEQUENTIAL as the default for a missing key. A stored name
     * that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // get the shuffle mode
        return (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are consulted only when
     * loadSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // get the preference
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            // use the playlist mode if available
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same priority as getRepeatMode: preference first, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // get the preference
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            // use the playlist mode if available
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Builds an empty playlist shell carrying the id, source, current modes and owner class, and
     * installs it as the manager's current playlist. It then asks the manager to fill it from the
     * four resource arrays and save it afterwards. The result comes back as PLAYLIST_EXPANDED, or
     * as an ERROR broadcast with status ERROR_EXPANDING, and both paths hide the refresh spinner
     * started below.
     */
    private void expandPlaylist() {
        // tell the playlist manager to expand the playlist
        Intent intent = new Intent(
            "com.obvavik.shelat.Audio76136.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio76136_PlaylistManager.class);

        // build the playlist and set it in the playlist manager
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built directly in onCreate, so both paths produce a playlist
        // under one identity.
        builder.id = "Audio76136/playlist_21";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before startService because the service reads the current playlist when it handles
        // the intent, which happens only after this method has returned.
        Audio76136_PlaylistManager.setCurrentPlaylist(builder.build());

        // pass along these extras
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
            com.obvavik.shelat.R.array.Audio76136_track_files);
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
            com.obvavik.shelat.R.array.Audio76136_track_titles);
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            com.obvavik.shelat.R.array.Audio76136_track_descriptions);
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            com.obvavik.shelat.R.array.Audio76136_track_types);
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
            "Audio76136_playlist.json");
        // Asks the manager to write the expanded playlist to the file named above, which a later
        // loadPlaylist can read.
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start it
        startService(intent);

        // show refresh action
        showRefreshAction();
    }

    /**
     * Cached view references found lazily. onStop clears titleView and seekBar, so they are looked
     * up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * localBroadcastManager; onStart and onStop use the null checks to avoid double registration
     * or unregistration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The last text put in the title. It is compared with the "no track" string to decide whether
     * a stopped state blanks the title, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Records the text even when the title view cannot be found, so statusText stays accurate for
     * those comparisons.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(
                    R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private TextView titleView;

    /**
     * Each tick shows or hides the current-time label and flips blinkVisible, so the label flashes
     * while playback is paused. It is started on Paused and stopped by stopBlinking and onDestroy.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {

                int visibility = blinkVisible ?
                        View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinker and forces the label visible, so it is not left hidden in the middle of a
     * blink. It acts only once the label has been found.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installs this activity's playlist as the manager's current one before starting the SAVE
     * action, so the manager saves exactly what is on screen. The PLAYLIST_SAVED broadcast that
     * follows is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        // ask the playlist manager to save the playlist
        Intent intent = new Intent(
                "com.obvavik.shelat.Audio76136.PlaylistManager.action.SAVE",
                null, this, Audio76136_PlaylistManager.class);
        intent.putExtra(
            "com.obvavik.shelat.PlaylistManager.extra.FILENAME",
            "Audio76136_playlist.json");
        Audio76136_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * False without a bound cache service or for a null or empty name. Otherwise it checks whether
     * the file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null
                && fileName.length() > 0
                && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread and reports
     * whether any entry changed. The activity field must be set before execute, because
     * doInBackground dereferences it without a check. Both loops stop early once the task is
     * cancelled, as onStop does.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Object, Boolean> {

        Audio76136 activity;

        @Override
        protected final Boolean doInBackground(
                Object... args) {

            boolean changed = false;

            if (this.activity.playlist == null ||
                this.activity.audioCacheService == null) {
                return changed;
            }

            // removeOldFiles is true only on Wi-Fi and downloadNewFiles only when online; both are
            // read once for the whole pass.
            boolean removeOldFiles =
                NetworkState.isWifi();

            boolean downloadNewFiles =
                NetworkState.isOnline();

            // With a player service the pass also reconciles the playing, streaming and paused
            // states; without one only the downloaded-file checks below run.
            if (this.activity.audioService != null) {
                boolean isPlayingThisPlaylist =
                        this.activity.playlist.matches(
                            this.activity.audioService.getPlaylist());
                // When the service plays another playlist, an empty item stands in as the current
                // one for the isSameTrack comparisons below.
                AudioItem currentAudioItem =
                    isPlayingThisPlaylist ?
                        this.activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                int itemCount =
                        this.activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                    AudioItem item =
                        this.activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentItem =
                            item.isSameTrack(currentAudioItem);
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem =
                                this.activity.audioCacheService.getItem(uri);
                            // errorFound is true unless both the Wi-Fi check and the file-exists
                            // check pass. A pinned entry with errorFound is marked not downloaded.
                            if (cacheItem.pinned) {

                                // the cached file must still exist
                                boolean errorFound = !(removeOldFiles
                                        && this.activity.isCachedFilePresent(cacheItem.fileName));

                                if (errorFound) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {

                                boolean errorFound = !(removeOldFiles
                                        && this.activity.isCachedFilePresent(cacheItem.fileName));

                                if (errorFound) {
                                    this.activity.audioCacheService.setState(uri,
                                        CacheItem.CacheState.NONE);
                                } else {
                                    this.activity.audioCacheService.setDownloaded(uri, true);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only while online, and only for
                            // downloadable items that are not live streams.
                            if (downloadNewFiles && cacheState ==
                                    CacheItem.CacheState.QUEUED) {

                                if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                    this.activity.audioCacheService
                                        .download(item.uri);
                                }
                            } else if ((cacheState ==
                                        CacheItem.CacheState.PLAYING ||
                                        cacheState ==
                                        CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingThisPlaylist ||
                                        !isCurrentItem)) {

                                this.activity.audioCacheService
                                    .setState(uri,
                                        CacheItem
                                            .CacheState
                                                .STOPPED);
                                changed = true;
                            }

                        }

                        // For the current item on this playlist, the cache state mirrors the
                        // player: STREAMING or PLAYING while playing, depending on isStreaming,
                        // and PAUSED while paused.
                        if (isPlayingThisPlaylist) {
                            if (isCurrentItem) {

                                if (this.activity.audioService.isPlaying()) {

                                    boolean streaming = this.activity.audioService.isStreaming();
                                    this.activity.audioCacheService.setState(
                                        uri,
                                        streaming ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING);
                                    changed = true;

                                } else if (this.activity.audioService.isPaused()) {

                                    this.activity.audioCacheService.setState(
                                        uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // no player service, so only check the downloaded files
                int itemCount = this.activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem =
                                this.activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {

                                // make sure the file actually exists
                                boolean errorFound = !(removeOldFiles
                                        && this.activity.isCachedFilePresent(cacheItem.fileName));
                                if (errorFound) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {

                                boolean errorFound = !(removeOldFiles
                                        && this.activity.isCachedFilePresent(cacheItem.fileName));

                                if (errorFound) {
                                    this.activity.audioCacheService.setState(uri,
                                        CacheItem.CacheState.NONE);
                                } else {

                                    this.activity.audioCacheService
                                        .setDownloaded(uri, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task finished uncancelled and reported at least one
         * change.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflated in onCreateDialog for the track info dialog. onSaveInstanceState reads its scroll
     * view's offset, and onPrepareDialog fills its fields.
     */
    private View trackInfoView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * If the refresh menu item exists, its action view becomes the progress layout. Otherwise the
     * request is remembered in startProgressWhenReady and applied by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress action view and the deferred request, so a later menu creation does not
     * restart the spinner.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, time labels, title and buttons from the service. When the service is
     * playing this playlist the bar is enabled and filled from the service; otherwise the controls
     * reset to an idle "no track" state and the list is redrawn. Nothing happens if the layout has
     * no seek bar.
     */
    private void updatePlaybackUi() {

        // get the seekBar view
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {

            // get service status
            if (this.audioService != null && isPlayingThisPlaylist()) {

                this.seekBar.setEnabled(true);

                // With no track loaded the progress is zeroed and the labels are left as they
                // were.
                if (this.audioService.hasTrack()) {
                    // get the media duration
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);

                    // display the title
                    if (this.titleView == null || this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track))) {
                        String title = this.audioService.getNowPlayingText();
                        setTitleText(title);
                    }

                    // set current time
                    int pos = audioService.getPosition();
                    String text;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    // pos is reused to hold the duration; -1 shows "0:00" as the total time.
                    pos = this.audioService.getDuration();
                    text = (pos != -1) ?
                        TimeFormatter.format(pos) : "0:00";

                    setTotalTimeText(text);

                    // Starts the progressUpdater loop one second from now; it keeps rescheduling
                    // itself while the service is playing.
                    if (this.audioService.isPlaying()) {
                        // set up a handler to track progress
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // not playing, so set the seek bar to zero position
                    this.seekBar.setProgress(0);
                }

                // set up a seeker
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean  fromUser) {
                        if (fromUser) {
                            if (Audio76136.this.audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    Audio76136.this.audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });

                // The service's isPlaying value is filtered again inside updatePlayPauseButtons by
                // isPlayingThisPlaylist.
                updatePlayPauseButtons(this.audioService.isPlaying());

            } else {
                // ensure the seek bar is disabled
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                // set current time and total time text views
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // clear the now playing text
                setTitleText(getString(R.string.no_track));

                stopBlinking();

                // update the list
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * When true and no autoPlayTrack is set, track 0 starts once both the playlist and the service
     * are available. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether the playlist comes from the manager service and files, and whether onStop
     * saves and onRestart reloads it.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * The blinker flips it on every tick; its value decides whether the next tick shows or hides
     * the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread in the order posted.
     */
    private final Handler handler = new Handler();

    /**
     * Puts the given playlist into the service, keeping the currently
     * playing track selected if the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist localPlaylist) {
        // Does nothing without a service or a playlist. Playlist.prepare is called before any
        // comparison. If the service holds a different playlist that does not match, the method
        // returns without handing anything over. A matching playlist gets its current index moved
        // to the service's current track. In every case that gets past that check, the local
        // playlist ends in the service at position 0.
        if (this.audioService != null && localPlaylist != null) {

            Playlist servicePlaylist =
                    this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service playlist is compared with the field this.playlist; callers pass that
                // same field, so this also compares it with localPlaylist.
                if (!servicePlaylist.isEqualTo(this.playlist)) {

                    if (!servicePlaylist.matches(localPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when it points at the service's current
                    // item. For example, if the service index is 3 but the current item now sits
                    // at 5 in the new list, indexOf finds 5.
                    if (index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        // get the index of the current item in the
                        // new playlist
                        AudioItem currentItem =
                            this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = localPlaylist.indexOf(currentItem);
                            // When indexOf does not find the item, the search falls back to its
                            // uri, so an item equal only by uri still keeps its place.
                            if (index == -1) {
                                index = localPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // set the current index
                    if (localPlaylist.isValidIndex(index)) {
                        localPlaylist.setCurrentIndex(index);
                    }
                }

                // save the current state
                localPlaylist.playerState =
                    this.audioService.getState();
            }

            // make sure we don't skip any tracks
            this.audioService.setPlaylist(localPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Inner class defining broadcast receiver for user feedback
     * receiving Intents from {@link Audio76136_PlaylistManager}.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        /**
         * Applies the manager's results. LOADED and EXPANDED both adopt the manager's current
         * playlist with the stored modes, sync it to the service, rebuild the list and icons, and
         * may hand it to the service. LOADED also saves the playlist and refreshes the playback
         * UI, while EXPANDED hides the refresh spinner. NOT_LOADED starts an expansion, and ERROR
         * hides the spinner when expansion failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                int useFlag = 1;

                // Evaluated before this.playlist is replaced, so the check compares the service's
                // playlist with the previous local one, which may be null.
                if (Audio76136.this.audioService == null ||
                        (Audio76136.this.audioService.getPlaylist() != null &&
                        !Audio76136.this.audioService.getPlaylist().matches(Audio76136.this.playlist))) {

                    // no service, or it's using another playlist, so
                    // don't give it the loaded one
                    useFlag = 0;
                }

                // The modes are read before the playlist is swapped, so the playlist fallback
                // inside getRepeatMode and getShuffleMode still sees the old instance.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio76136_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    // remember it for our own use
                    Audio76136.this.playlist = playlist;
                    Audio76136.this.playlist.repeatMode = repeatMode;
                    Audio76136.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio76136.this.playlist);

                    setupPlaylistView();

                    // restore the playlist repeat and shuffle modes
                    Playlist.ShuffleMode newShuffle = getShuffleMode();
                    updateShuffleIcon(newShuffle);

                    Playlist.RepeatMode newRepeat = getRepeatMode();
                    updateRepeatIcon(newRepeat);

                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    // useFlag is 0 whenever audioService was null, so the dereference here runs
                    // only with a service present.
                    if (useFlag != 0) {
                        Audio76136.this.audioService.setPlaylist(Audio76136.this.playlist);
                        Audio76136.this.audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (Audio76136.this.audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (Audio76136.this.audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (Audio76136.this.blinker != null) {
                                    Audio76136.this.blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {

                // tell the playlist manager to expand the playlist
                expandPlaylist();

            } else if ("com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                int useFlag = 1;

                if (Audio76136.this.audioService == null ||
                        (Audio76136.this.audioService.getPlaylist() != null &&
                        !Audio76136.this.audioService.getPlaylist().matches(Audio76136.this.playlist))) {

                    // no service, or it's using another playlist, so
                    // don't give it the expanded one
                    useFlag = 0;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio76136_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    // remember it for our own use
                    Audio76136.this.playlist = playlist;
                    Audio76136.this.playlist.repeatMode = repeatMode;
                    Audio76136.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio76136.this.playlist);

                    setupPlaylistView();

                    // restore the playlist repeat and shuffle modes
                    Playlist.ShuffleMode newShuffle = getShuffleMode();
                    updateShuffleIcon(newShuffle);

                    Playlist.RepeatMode newRepeat = getRepeatMode();
                    updateRepeatIcon(newRepeat);

                    if (useFlag != 0) {
                        Audio76136.this.audioService.setPlaylist(Audio76136.this.playlist);
                        Audio76136.this.audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager has no current playlist, so the spinner does not stay
                // on.
                hideRefreshAction();

            } else if ("com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // nothing to do

            } else if ("com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                String statusString = intent.getStringExtra(
                    "com.obvavik.shelat.PlaylistManager.extra.STATUS");
                // The STATUS extra must be an exact PlaylistStatus name, or valueOf throws. Only
                // ERROR_EXPANDING changes the UI.
                if (statusString != null) {
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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

    /**
     * The item whose details were requested. Set by the track info menu entry or restored from
     * saved state, and cleared when the info is shown, the fetch fails or the progress dialog is
     * cancelled.
     */
    AudioItem pendingItem;

    @Override
    protected boolean getHandleCustomWindowColor() {
        // return false if this activity does not use a custom
        // window color
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(
            R.string.Audio76136_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // initialize the array of parents
        return getResources().getStringArray(
            R.array.activity_000_classes);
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
        // Delegates to the shared static checker with the string "material".
        return parentChecker.isReachable(this,
                "material");
    }

    /**
     * Codes 1, 2 and 3 set the ringtone, notification or alarm sound for pendingTrackIndex when
     * the first result is a grant. An empty result array, meaning the request was cancelled, does
     * nothing. Other codes go to super. The pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {

        switch (requestCode) {
        case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {

                    // the user just granted permission to write to the
                    // external file store, so process their wish to set
                    // the ringtone
                    setDeviceSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
        case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {

                    // the user just granted permission to write to the
                    // external file store, so process their wish to set
                    // the notification sound
                    setDeviceSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
        case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {

                    // the user just granted permission to write to the
                    // external file store, so process their wish to set
                    // the alarm sound
                    setDeviceSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        default:
            {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
            }
        }

        // clear pending values
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Pins the share item to the action bar with its icon, or removes it, according to
     * shareOnActionBar. The refresh item is captured when this screen needs it, which also starts
     * a spinner deferred by showRefreshAction; otherwise it is removed and its reference dropped.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // get the menu
        MenuInflater inflater = getMenuInflater();

        // inflate our menu items
        inflater.inflate(
                R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {

            // get and remember the refresh menu item
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // make sure it animates if it's supposed to be visible
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // allow super to add its menu items
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Repeat items count as handled only when a playlist exists. Shuffle items and unmatched ids
     * keep handled false, so super also receives them. Stop, go-to-current, refresh and share are
     * handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            // turn off repeating
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            // turn on repeating current track
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            // turn on repeating all tracks
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            // we can only stop playback
            if (this.audioService != null) {

                // start the player service
                Intent intent = new Intent(
                    this.audioService.getStopAction(), null,
                    this, this.audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saves the scroll position first, so the list returns to the same row after the expanded
        // playlist replaces it.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio",
                "Refresh", "Audio76136");
            handled = true;
            break;

        case R.id.share:
            // compose the message to be shared
            String message = "";
            // With a service track, the text is listening_to with the now-playing text, unless
            // that equals the "no track" string, followed by the item's uri when it has one. For
            // example, "Song" plus a URL gives the formatted string, a space, then the uri.
            if (this.audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0) {
                    if (!nowPlayingText.equals(
                            getString(R.string.no_track))) {
                        message =
                            getString(R.string.listening_to,
                                    nowPlayingText);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
            } else if (this.playlist != null) {
                int currentIndex = this.playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    // get the item at current index
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    message = buildNowPlayingText(audioItem);
                }
            }
            // When the message is still empty, it names the app through the listening_to string.
            if (message.length() == 0) {
                // nothing playing or title unknown
                message = getString(R.string.listening_to,
                         AppUtils.getAppName(this, this.appNameResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_TEXT, message);

            // launch the app selector
            startActivity(intent);
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        if (!handled) {
            // allow super to handle default menu items
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes, read through the
     * preference-first getters, so the menu reflects stored settings even before a playlist loads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int resId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(resId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Starts from the "off" entry, so any mode other than ONE_TRACK or ALL_TRACKS
                // checks "off".
                int resId = R.id.repeat_mode_off;
                switch(repeat) {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem repeatItem = subMenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventAction();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play",
                "Audio76136");
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id: 1 ringtone,
     * 2 notification, 3 alarm, 4 share, 6 track info. onContextItemSelected decodes the pair.
     * Nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
            int position) {

        if (this.playlist != null &&
                this.playlist.isValidIndex(position)) {

            AudioItem item = this.playlist.getItem(position);
            // The track info entry is offered only when the item exists; otherwise the header
            // falls back to a generic title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                    position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // item is null
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio, matching the check in
            // setDeviceSound.
            if (this.ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1,
                    position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2,
                    position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3,
                    position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4,
                    position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action. Groups 1 to 3 set device
     * sounds, 4 shares, 6 shows track info, 11 to 13 and 19 manage the cache, and 14 to 18 control
     * playback. A recognised group returns true even when its conditions stop it from doing
     * anything; other groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position != -1) {

            int groupId = item.getGroupId();

            boolean success = false;
            switch (groupId) {
            // set ringtone
            case 1:
                if (this.ringtoneEnabled) {
                    // The write-settings check comes first; the storage permission is requested
                    // only after it passes, either now or when onActivityResult resumes the chain.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(
                            1,
                            position);
                    } else {
                        // request permission, which repeats the process
                        // if it is granted by the user
                        requestWriteSettingsPermission(
                            1,
                            position);
                    }
                }
                break;
            // set notification sound
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(
                            2,
                            position);
                    } else {
                        // request permission, which repeats the process
                        // if it is granted by the user
                        requestWriteSettingsPermission(
                            2,
                            position);
                    }
                }
                break;
            // set alarm sound
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(
                            3,
                            position);
                    } else {
                        // request permission, which repeats the process
                        // if it is granted by the user
                        requestWriteSettingsPermission(
                            3,
                            position);
                    }
                }
                break;
            // share
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                // title unknown
                                message = getString(R.string.listening_to,
                                         AppUtils.getAppName(this, this.appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // track info
            case 6:
                if (this.playlist != null) {
                    // make sure we can get the selected item
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // showDialog(3) leads to onPrepareDialog(3), which starts the info fetch
                        // for pendingItem.
                        this.pendingItem = audioItem;
                        // show the "getting track info" dialog
                        showDialog(3);
                    }
                }
                break;
            // cache the track and play it when it's ready
            case 11:
                {
                    if (this.playlist != null) {
                        // make sure we can get the selected item
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {

                            // A fresh request code keeps this PendingIntent separate from earlier
                            // ones, because PendingIntent matching ignores extras and would
                            // otherwise reuse an existing intent with the same action and code.
                            int requestId = IdGenerator.next();

                            Playlist localPlaylist =
                                this.playlist;
                            String cacheTitle = audioItem.title;

                            // create an intent that will actually be called by
                            // the cache service when the download is done
                            Intent localIntent = new Intent(
                                "com.obvavik.shelat.audio.action.PLAY",
                                null, this, AudioService.class);

                            // pass along these extras
                            localIntent.putExtra(
                                "com.obvavik.shelat.extra.TRACK_INDEX",
                                position);
                            localIntent.putExtra(
                                "com.obvavik.shelat.extra.PLAYER_TYPE",
                                0);

                            if (localPlaylist != null) {
                                localIntent.putExtra(
                                    "com.obvavik.shelat.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                            }
                            localIntent.putExtra(
                                "com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio76136_PlaylistManager.getPrefix());

                            if (cacheTitle != null && !cacheTitle.isEmpty()) {
                                localIntent.putExtra(
                                    "com.obvavik.shelat.extra.TITLE",
                                    cacheTitle);
                            }

                            // The reload intent is wrapped in its own PendingIntent with another
                            // fresh code and travels inside the play intent.
                            Intent serviceIntent =
                                Audio76136_PlaylistManager
                                    .createLoadIntent(
                                        this,
                                        "Audio76136_playlist.json");

                            localIntent.putExtra(
                                "com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                    serviceIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId,
                                localIntent, 0);

                            if (pendingIntent != null) {
                                // With a bound cache service the download is requested directly
                                // with autoplay. Otherwise AudioCacheService is started with a
                                // DOWNLOAD intent carrying the same uri and play PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(
                                        audioItem.uri, false, true, // autoplay
                                        pendingIntent);
                                } else {
                                    Intent externalIntent =
                                        new Intent(
                                            "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    externalIntent.putExtra(
                                        "com.obvavik.shelat.extra.FROM_URI",
                                        audioItem.uri);
                                    externalIntent.putExtra(
                                        "com.obvavik.shelat.extra.AUTOPLAY", true);
                                    externalIntent.putExtra(
                                        "com.obvavik.shelat.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                    // start the cache service to download this track
                                    startService(externalIntent);
                                }
                                success = true;
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    // The analytics event is logged only when a download with autoplay was
                    // actually requested.
                    if (success) {
                        getEventAction();
                        getActivityTitleForAnalytics();
                        // track the click for analytics
                        Analytics.logEvent("Audio",
                            "Play", "Audio76136");
                    }
                    break;
                }
            // download the track
            case 12:
                {
                    Intent externalIntent = null;
                    if (this.playlist != null) {
                        // make sure we can get the selected item
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Items that are not downloadable, or are live streams, are skipped
                            // silently.
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.uri);
                                    } else {
                                        externalIntent =
                                            new Intent(
                                                "com.obvavik.shelat.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                        externalIntent.putExtra(
                                            "com.obvavik.shelat.extra.FROM_URI",
                                            audioItem.uri);
                                        externalIntent.putExtra(
                                            "com.obvavik.shelat.extra.AUTOPLAY", false);
                                    }
                                }
                            }
                        }
                    }

                    if (externalIntent != null) {
                        // start the cache service to download this track
                        startService(externalIntent); }
                    break;
                }
            // cancel a queued download
            case 13:
                // Cancelling needs a bound cache service; no intent fallback is used here.
                if (this.playlist != null && this.audioCacheService != null) {
                    // make sure we can get the selected item
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // play or queue the track
            case 14:
            case 15:
                playTrack(position);
                getEventAction();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio",
                        "Play", "Audio76136");
                break;
            // pause
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Pause and stop act only on the track the service is currently playing from
                    // this playlist; other rows are ignored.
                    if (this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        // make sure the playlist doesn't skip any tracks
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(
                            this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // stop
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        // make sure the playlist doesn't skip any tracks
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(
                            this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // rewind to the start of the track
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        // make sure the playlist doesn't skip any tracks
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        // Rewinding the playing track seeks to 0 and also resets its stored cache
                        // progress. For any other row only the cache progress is reset, which
                        // needs the bound cache service.
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(
                                this.playlist.getUri(position), 0);
                        }
                        success = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(
                            this.playlist.getUri(position), 0);
                        success = true;
                    }
                    // The list is redrawn so the row's progress display shows the reset.
                    if (success) {
                        RecyclerView.Adapter adapter =
                            this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // remove the track from the cache
            case 19:
                {
                    if (this.playlist != null) {
                        // make sure we can get the selected item
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Without a bound cache service, deletion goes through a DELETE intent
                            // carrying the item's uri.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent externalIntent =
                                    new Intent(
                                        "com.obvavik.shelat.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                externalIntent.putExtra(
                                    "com.obvavik.shelat.extra.FROM_URI",
                                    audioItem.uri);

                                // start the cache service to delete this track
                                startService(externalIntent);
                            }
                        }
                    }
                    break;
                }
            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the pending permission request, the track info dialog contents and its scroll offset,
     * the refresh spinner flags and the title text. The keys must match the ones onCreate reads
     * back. The scroll offset is stored only while the info dialog is showing with its view
     * inflated, and onCreate defaults it to 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("PendingRequestCode", pendingRequestCode);
        state.putInt("PendingTrackIndex", pendingTrackIndex);

        if (this.pendingItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View sv = this.trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    this.trackInfoScrollY = sv.getScrollY();
                    state.putInt("TrackInfoScrollY",
                            this.trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast",
            this.trackInfoShoutcast);
        state.putString("TrackInfoDescription",
            this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady",
            this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction",
            this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable",
            this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops the blinker, cancels any running info task and drops the item and service references.
     * Unbinding is left to onStop.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the playback and cache services together, once per start cycle, and registers the
     * three local receivers if they are not already registered. It then refreshes the controls,
     * which shows the idle state until onServiceConnected refreshes them again.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // connect to the playback service
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START action with player type 0 is used only for binding; playback itself is
            // started by the play intents.
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START",
                null, this, AudioService.class);

            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE",
                    0);

            bindService(intent, this.playbackConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register the broadcast receivers
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obvavik.shelat.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shelat.broadcast.ERROR");

            // The filter lists the default category; broadcasts sent without any category still
            // match it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.obvavik.shelat.Audio76136.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves the scroll position, so restoreScrollPosition can return to it when the list is
     * rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();

        // remember scroll position
        saveListState();

        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache scan,
     * unbinds both services, unregisters the receivers and drops cached views so the next start
     * finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // save the playlist
        if (this.playlistExpandable) {
            if (!Audio76136_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both connections were bound together in onStart under these same flags, so they are
        // unbound together. bindService has already been called whenever the request flag is set.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playbackConnection);
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;

        // make sure it's gone
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For an expandable playlist, an EXPANDED status triggers a new expansion, and a SAVED status
     * loads the saved file when it is no older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio76136_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // tell the playlist manager to load the playlist if it's
                // not older than one day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(
                R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is the track info dialog with the inflated view; OK and cancel both end
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch and discards the dialog. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // track info dialog
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        // "getting track info" progress dialog
        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling does nothing when no fetch is running, for example after the
                        // result has already arrived.
                        if (Audio76136.this.currentTask != null) {
                            Audio76136.this.currentTask.cancel(true);
                            Audio76136.this.currentTask = null;
                            Audio76136.this.pendingItem = null;
                            removeDialog(3);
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

    /**
     * For dialog 2, the stored fields are copied into the view. Each of the five sections, made of
     * a heading, a rule and a text, is shown only when its text is non-empty. For dialog 3, the
     * fetch for pendingItem starts, or the dialog closes with a toast when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView v;
                    View view;
                    View ruleView;

                    // set the title
                    v = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        // An empty or missing title is replaced by the "track has no title"
                        // string.
                        v.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // hide or show the artist heading, rule and text
                    view = this.trackInfoView.findViewById(R.id.artist_heading);
                    ruleView = this.trackInfoView.findViewById(R.id.artist_line);
                    v = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(this.trackInfoArtist);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    // hide or show the album heading, rule and text
                    view = this.trackInfoView.findViewById(R.id.album_heading);
                    ruleView = this.trackInfoView.findViewById(R.id.album_line);
                    v = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(this.trackInfoAlbum);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    // hide or show the year heading, rule and text
                    view = this.trackInfoView.findViewById(R.id.year_heading);
                    ruleView = this.trackInfoView.findViewById(R.id.year_line);
                    v = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(this.trackInfoYear);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    // hide or show the shoutcast heading, rule and text
                    view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruleView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    v = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(this.trackInfoShoutcast);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }

                    // hide or show the description heading, rule and text
                    view = this.trackInfoView.findViewById(R.id.description_heading);
                    ruleView = this.trackInfoView.findViewById(R.id.description_line);
                    v = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(this.trackInfoDescription);
                            v.setVisibility(View.VISIBLE);

                            // scroll to where it was before
                            final ScrollView sv =
                                (ScrollView) this.trackInfoView
                                    .findViewById(R.id.scrollview);

                            if (sv != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its new text; scrolling earlier would use the old content
                                // height.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {

            if (this.pendingItem != null) {
                final AudioItem localPendingItem = this.pendingItem;
                // Live streams use StreamInfoTask2 for stream metadata, unless this uri already
                // returned nothing, in which case the dialog shows at once without metadata.
                if (localPendingItem.type.isLiveStream()) {
                    // attempt to get the SHOUTcast metadata if the stream
                    // URL has changed
                    if (isNewLastBadHtml(localPendingItem.uri)) {
                        this.pendingItem = localPendingItem;

                        Downloader.DownloadListener listener =
                                new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                // A null or empty result records the uri, so the next request for
                                // the same stream skips the network.
                                if (info == null || info == TrackInfo2.empty()) {
                                    // don't ask this stream for its
                                    // metadata again
                                    lastBadHtml = localPendingItem.uri;
                                }
                                showTrackInfo(localPendingItem, info);
                            }
                        };

                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        this.currentTask = task;

                        task.execute(new String[] { localPendingItem.uri });

                    } else {
                        // the stream gave no metadata before, so show
                        // the track info without it
                        showTrackInfo(localPendingItem,
                                TrackInfo2.empty());
                    }
                } else {

                    pendingItem = localPendingItem;

                    TrackInfoCallback listener =
                            new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(localPendingItem, TrackInfo2.empty());
                            // showTrackInfo posts a runnable that blanks artist, album and year.
                            // The handler runs posts in order, so this later post refills them
                            // afterwards.
                            if (info != null && handler != null) {
                                // after showTrackInfo's runnable, which blanks these fields
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        // The dialog is removed and shown again so that
                                        // onPrepareDialog runs once more with the refilled fields.
                                        removeDialog(2);
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Bundled asset tracks are read through a file descriptor by AssetInfoTask;
                    // other tracks go to StreamInfoTask by uri.
                    if (localPendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        this.currentTask = task;

                        // create an asset file descriptor object
                        try {
                            String url = localPendingItem.uri;
                            // A non-empty playlist folder is prefixed. For example, folder "audio"
                            // and uri "track1.mp3" open "audio/track1.mp3".
                            String audioFolderName = this.playlist != null ? this.playlist.folder : null;
                            if (audioFolderName != null &&
                                    !"".equals(audioFolderName)) {
                                url = audioFolderName + "/" + url;
                            }
                            // openFd throws IOException for an asset that is missing or stored
                            // compressed. The catch clears the request and shows the dialog
                            // without extra details.
                            AssetFileDescriptor afd = this.getAssets().openFd(
                                url);
                            // execute the task
                            task.execute(new AssetFileDescriptor[] { afd });

                        } catch(IOException e) {
                            e.printStackTrace();
                            this.currentTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(localPendingItem,
                                                TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                        // Returning here keeps asset items off the StreamInfoTask path below.
                        return;
                    }

                    StreamInfoTask task = new StreamInfoTask(listener);
                    this.currentTask = task;
                    task.execute(new String[] { localPendingItem.uri });
                 }
            } else {

                // nothing to get, so close the dialog
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio76136.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Before Android M no permission is needed to write system settings, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean foundProblem = false;
        // check permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!android.provider.Settings.System.canWrite(this)) {
                foundProblem = true;
            }
        }
        return !foundProblem;
    }

    /**
     * A device with no TelephonyManager counts as having a radio; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager)
                this.getSystemService(
                        Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the permission is now
     * granted and a request is pending, the storage permission step follows; otherwise the pending
     * values are cleared. super always receives the result.
     */
    @Override
    public void onActivityResult(final int requestCode,
                int resultCode, final Intent intent) {

        // returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {

                // make sure we have some values
                if (this.pendingRequestCode != -1 &&
                        this.pendingTrackIndex != -1) {
                    // request permission and continue the process
                    requestStoragePermissionAndSet(
                        this.pendingRequestCode,
                        this.pendingTrackIndex);
                }

            } else {

                // the user left the settings screen without granting
                // the permission, so clear pending values
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode,
                resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the current playlist to the service and starts the track at the
            // playlist's current index, or index 0 when there is no playlist.
            if (viewId == R.id.play) {
                // we can only start playback
                if (this.audioService != null) {
                    // load the playlist into the service
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    int trackIndex = (this.playlist != null) ?
                            this.playlist.getCurrentIndex() : 0;

                    // play the selected track
                    Intent intent = new Intent(
                        this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());

                    // pass along these extras
                    intent.putExtra(
                            "com.obvavik.shelat.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE",
                            0);

                    // start the player service
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio",
                            "Play", "Audio76136");
                }
            } else if (viewId == R.id.pause) {
                // we can only pause playback
                if (this.audioService != null) {
                    // start the player service
                    Intent intent = new Intent(
                            this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // we can only stop playback
                if (this.audioService != null) {
                    // start the player service
                    Intent intent = new Intent(
                        this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {

                // isPlayingThisPlaylist also guarantees audioService is non-null for the
                // getPrevAction call. When another playlist is playing, only the local selection
                // moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    // start the player service
                    Intent intent = new Intent(
                            this.audioService.getPrevAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                } else {

                    // move the selection to the previous track
                    if (this.playlist != null) {

                        this.playlist.previous();

                        // update the adapter to show that the track has
                        // changed
                        RecyclerView.Adapter adapter =
                                this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    // start the player service
                    Intent intent = new Intent(
                            this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        // The MANUAL reason is passed when the user moves the local selection.
                        this.playlist.next(
                                Playlist.AdvanceReason.MANUAL);

                        // update the adapter to show that the track has
                        // changed
                        RecyclerView.Adapter adapter =
                                this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {

                // advance the state
                Playlist.RepeatMode repeat = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each new state.
                switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Creates the adapter the first time, with this activity as context, click listener and
     * context-menu listener; later calls swap the playlist into the existing adapter. Then it
     * restores the scroll position and runs a pending auto-play.
     */
    private void setupPlaylistView() {

        if (this.recyclerView != null) {

            if (this.recyclerView.getAdapter() == null) {

                this.recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this,
                            this.playlist, R.layout.audio_list_row_audio76136));

            } else {

                PlaylistAdapter adapter =
                        (PlaylistAdapter)
                            this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            restoreScrollPosition();

            if (this.playlist != null && this.audioService != null) {

                if (this.autoPlayTrack >= 0) {
                    boolean isPlayingThisPlaylist =
                        this.playlist.matches(
                            this.audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped, or paused on another
                    // playlist, so it does not interrupt this playlist's playback. autoPlayTrack
                    // is consumed even when playback is not started.
                    if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() &&
                            !isPlayingThisPlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending == true) {
                    boolean isPlayingThisPlaylist =
                        this.playlist.matches(
                            this.audioService.getPlaylist());
                    if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() &&
                            !isPlayingThisPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending, the method returns before clearing autoPlayPending,
                    // which is already false.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * A fixed preferences file holding the shuffle and repeat modes; the list scroll state uses
     * getPreferences, which is a separate file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.obvavik.shelat.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * True only when a service is bound, a playlist exists and Playlist.matches accepts the
     * service's playlist. Most UI updates are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null &&
                this.playlist != null &&
                this.playlist.matches(
                    this.audioService.getPlaylist()));
    }

    /**
     * Only MEDIA_MOUNTED counts as mounted; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
    }

    /**
     * Sets things up in order: the broadcast manager, the toolbar title, the inflated controls and
     * their listeners, the RecyclerView, restored state, and auto-play from the intent. Then it
     * decides where the playlist comes from. If the manager is not already loading, an expandable
     * playlist is loaded from file and any other is built from resources and shown at once. If it
     * is loading, a fresh start only records whether the playlist is expandable, and the spinner
     * returns if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        // set the toolbar title
        super.setToolbarTitle(
            R.string.Audio76136_activity_title);
         
        ViewStub viewStub = (ViewStub) findViewById(
                R.id.music_controls);
        if (viewStub != null) {

            viewStub.setLayoutResource(
                    R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of overwriting it with the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)
                findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(
                R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // get the RecyclerView widget from the layout
        this.recyclerView = (RecyclerView)
                findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not resize the list view
        // itself.
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);

            this.showingTrackInfo =
                savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString(
                "LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(
                "GettingTrackInfo");
            // A restored pending item means a track info fetch was interrupted; the playlist load
            // below then passes a maximum age of 0.
            needTrackInfo = (this.pendingItem != null);
            this.trackInfoTitle = savedInstanceState.getString(
                "TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString(
                "TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString(
                "TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString(
                "TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString(
                "TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString(
                "TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY", 0);

            this.statusText =
                savedInstanceState.getString(
                    "StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }

            this.startProgressWhenReady =
                savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            this.needRefreshAction =
                savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            this.playlistExpandable =
                savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreating the activity, for example after
        // rotation, does not restart a track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra(
                "AutoPlayTrack", -1);
            intent.getBooleanExtra(
                "fromNotification", false);
        }
        this.autoPlayPending = false;

        if (!Audio76136_PlaylistManager.isLoading(this)) {

            this.playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio76136_track_types,
                    R.array.Audio76136_track_files);

            // read the playlist from a file in the background while
            // we continue creating the activity
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // a saved playlist may be up to one day old
                long maxAgeMillis = (!this.showingTrackInfo &&
                    !needTrackInfo) ?
                        DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);

            } else {

                // create a playlist
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.id = "Audio76136/playlist_21";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                    R.array.Audio76136_track_files,
                    R.array.Audio76136_track_titles,
                    R.array.Audio76136_track_descriptions,
                    R.array.Audio76136_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();

                // make sure the playlist data set is visible
                setupPlaylistView();
            }

        } else {

            // On a fresh start during an ongoing load, the expandable flag and refresh-action need
            // are recomputed; a recreation keeps the restored values.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio76136_track_types,
                        R.array.Audio76136_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio76136_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // this activity can only use audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the banner ad
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(
                R.id.contentAdLayout));

        // get the display rotation
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)  {
            // Stays -1 when the display cannot be obtained.
            this.displayRotation = display.getRotation();
        }

        // apply theme colors
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    /**
     * A toolbar color of -1 leaves the controls background unchanged. primaryDark goes to
     * applyThemeColors, where -1 again means "derive the colors from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
                                        int primaryDark) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout =
                (LinearLayout) findViewById(
                        R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(primaryDark);
    }
}
