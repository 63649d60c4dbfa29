/*
 * Shows one playlist of audio tracks in a RecyclerView, drives playback by sending action intents
 * to a bound AudioService, and keeps the list, the player bar and the service's playlist in step.
 * The playlist is either built straight from bundled resource arrays or, when those arrays are
 * expandable, loaded, expanded and saved by Audio161507_PlaylistManager, which answers through
 * local broadcasts. onStart binds the playback and cache services and registers three receivers,
 * and onStop saves, unbinds and unregisters them, so service broadcasts reach this screen only
 * while it is started. Shuffle and repeat choices persist in shared preferences and are reapplied
 * to every newly loaded playlist. Context-menu actions cover a two-stage track info dialog,
 * downloads, ringtone assignment behind a two-step permission flow, sharing and per-track
 * playback.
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
import android.content.res.Resources;
import android.graphics.Color;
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

public class Audio161507 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  private static boolean defaultEnabled = true;

  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it about
   * the "material" parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Set in onCreate; the receivers registered in onStart go through it, so onCreate must have run
   * before onStart.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Each receiver field is non-null exactly while that receiver is registered: onStart creates and
   * registers it only when the field is null, and onStop unregisters it and nulls the field.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver serviceReceiver;
  /**
   * Its first completely visible row is written to preferences on pause and refresh and restored
   * by restoreListScroll.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * Starts at Color.WHITE as a marker; onCreate replaces it with AppUtils.getAppNameResId only
   * while it still holds that marker, and both share paths pass it to AppUtils.getAppName for the
   * fallback text.
   */
  int appNameResId = Color.WHITE;
  protected RecyclerView recyclerView;
  /**
   * Inflated when dialog 2 is first created and filled in onPrepareDialog; onSaveInstanceState
   * reads the scroll offset of its scroll view.
   */
  private View infoDialogView;
  /**
   * Vertical offset of the info dialog's scroll view; saved with the instance state so a rebuilt
   * dialog scrolls back, and reset to 0 whenever new info is shown.
   */
  int scrollY;
  /**
   * Text of the info dialog sections; filled by the fetch callbacks or fillStreamTrackInfo and
   * saved in the bundle so onPrepareDialog can refill the dialog after recreation. An empty or
   * null value hides its section.
   */
  String titleText;
  String albumText;
  String artistText;
  String yearText;
  String shoutcastText;
  String descriptionText;
  /**
   * Item whose info is being fetched; non-null from the context-menu choice until a callback,
   * cancel or failure clears it, and saved as a parcelable so a recreated activity can refetch.
   */
  AudioItem currentItem;
  /**
   * True while dialog 2 is open; its OK button and cancel both clear it, and onPrepareDialog fills
   * the dialog only while it is set.
   */
  boolean trackInfoShowing;
  private SeekBar seekBar;
  /**
   * The activity's own playlist; onServiceConnected may swap it for the matching playlist returned
   * by the service, and the playlist manager broadcasts replace it with each loaded or expanded
   * list.
   */
  private Playlist playlist;
  /**
   * Pending ringtone request kept across the permission and settings round trips and across
   * recreation: type 1 is ringtone, 2 notification, 3 alarm, and -1 in both fields means nothing
   * is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single reused toast, so rapid shuffle or repeat taps replace the shown text instead of
   * queuing one toast per tap.
   */
  private Toast toast = null;
  private int toolbarColor;
  /**
   * White with its alpha masked to 0xDF, i.e. 223 of 255; applyThemeColors replaces it when a
   * toolbar theme or swatch text color is available.
   */
  private int primaryColor = Color.WHITE & 0xDFFFFFFF;
  private int secondaryColor = Color.WHITE & 0xDFFFFFFF;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Last text put in the title view; compared with the no_track string to decide whether newer
   * text may overwrite it, and saved in the bundle.
   */
  private String statusText;
  private ImageButton pauseButton;
  private ImageButton playButton;
  /**
   * Set when the playback service connects and dropped in onDestroy; most controls do nothing
   * while it is null.
   */
  private AudioService audioService;
  /**
   * serviceBound turns true on connection, while bindRequested is set as soon as bindService is
   * called, so onStart does not bind twice and onStop unbinds even when the connection has not
   * arrived yet.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  // Progress dialog shown while the track info is fetched.
  private static final int FETCHING_TRACK_INFO_DIALOG = 3;
  /**
   * Switches for the share menu item and each context-menu action; all start true and this class
   * only reads them.
   */
  private boolean shareMenuEnabled = true;
  private boolean contextRingtoneEnabled = true;
  private boolean contextNotificationEnabled = true;
  private boolean contextAlarmEnabled = true;
  private boolean contextShareEnabled = true;
  /**
   * Which visibility the blinker applies next; flipped on each blinker run.
   */
  private boolean timeBlinkVisible = false;
  /**
   * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask activeTask;
  /**
   * URL of the last stream whose status page failed; written from a task callback, hence volatile,
   * and checked by isNewHtml so the same stream is not queried again.
   */
  volatile String lastBadHtml;
  /**
   * Created with the activity, so posted runnables run on the UI thread even when the poster is a
   * task callback.
   */
  private final Handler handler = new Handler();
  private boolean playlistExpandable;
  /**
   * Autoplay requests: autoPlayTrack holds the index from the "AutoPlayTrack" extra or -1, and
   * autoPlayPending asks for track 0; whichever of onServiceConnected or refreshPlaylistAdapter
   * first sees both a playlist and a service consumes them.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  /**
   * Set while the activity is handing over a non-configuration instance and cleared again in
   * onPause.
   */
  private boolean retainingInstance;
  private MetadataTask setupTask;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * On connect the cache service is first switched to the shared "audio_cache.dat" file and then
   * asked to merge this screen's own cache file into it and delete that file. On disconnect only
   * the flag and setupTask are cleared; cacheService keeps its last reference.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
        IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder)
          .serviceRef.get();
      cacheBound = true;
      cacheService.switchToCache("audio_cache.dat");
      cacheService.requestMergeAndDelete("Audio161507_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      setupTask = null;
    }
  };
  /**
   * Screen rotation recorded in onCreate, -1 when no display is available.
   */
  private int displayRotation = -1;
  /**
   * refreshPending decides whether the refresh menu item is kept at all; progressPending asks
   * onCreateOptionsMenu to attach the spinner once the item exists.
   */
  private boolean refreshPending;
  private boolean progressPending;
  /**
   * Null until the menu is built and whenever the refresh item was removed; showRefreshItem and
   * hideRefreshItem work through it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Each run flips the current-time view between visible and invisible, making the time flash
   * while playback is paused; resetTimeBlink stops it and leaves the view visible.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE
            : View.INVISIBLE);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });
  // Update seekbar every second.
  private Runnable progressUpdater = new Runnable() {
    // Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
    // itself on pause or stop; it also ends once onStop nulls seekBar, and updateSeekBarUi starts
    // it again.
    public void run() {
      // Get current position from the service.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none; the bar still receives it but the time
          // text shows 0:00.
          if (position == -1) {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  // Services.

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder audioBinder = (ServiceBinder) binder;
      audioService = (AudioService) audioBinder.serviceRef.get();
      serviceBound = true;

      updateSeekBarUi();
      if (audioService != null && isCurrentPlaylistPlaying() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            // From here the activity and its adapter work on the playlist object returned by the
            // service, with playback restarting from position 0 and no auto-resume.
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        // Pending autoplay runs here only when a playlist exists; otherwise it waits for
        // refreshPlaylistAdapter. For example, autoPlayTrack 3 plays index 3 and then resets to -1
        // so it fires once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Repainted after the possible playlist swap so the indicators show the effective modes.
      updateShuffleIndicator(getEffectiveShuffleMode());
      updateRepeatIndicator(getEffectiveRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    bundle.putInt("PendingRingtoneType", pendingRingtoneType);
    bundle.putInt("PendingTrackIndex", pendingTrackIndex);
    if (currentItem != null) {
      bundle.putParcelable("GettingTrackInfo", currentItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
    // The scroll offset is read fresh only while the dialog is showing; otherwise the last value
    // of scrollY is written.
    if (trackInfoShowing && infoDialogView != null) {
      View view = infoDialogView.findViewById(R.id.scrollview);
      if (view != null) {
        scrollY = view.getScrollY();
        bundle.putInt("TrackInfoScrollY", scrollY);
      }
    }
    bundle.putString("TrackInfoTitle", titleText);
    bundle.putString("TrackInfoAlbum", albumText);
    bundle.putString("TrackInfoArtist", artistText);
    bundle.putString("TrackInfoYear", yearText);
    bundle.putString("TrackInfoShoutcast", shoutcastText);
    bundle.putString("TrackInfoDescription", descriptionText);
    bundle.putBoolean("StartProgressWhenActionReady", progressPending);
    bundle.putBoolean("NeedRefreshAction", refreshPending);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View clickedView) {
    if (clickedView != null) {
      int id = clickedView.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the service this playlist first, then asks for the playlist's current
          // index, or 0 when there is no playlist, with player type 0.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio161507");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Without this playlist in the service no playback starts; only the local current index
        // moves and the list is redrawn to show the new current row.
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this,
              audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this,
              audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between two modes, each with a toast naming the new state.
        if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
        Playlist.RepeatMode mode = getEffectiveRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share:
        String text = "";
        // Share text prefers the service's current track: the now-playing text, unless empty or
        // equal to the no_track string, plus the URI of a remote item. Without a service track it
        // uses the playlist's current item, and with neither it falls back to the app name.
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        // Fall back to the app name.
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppUtils.getAppName(
              this, appNameResId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.refresh:
        // Refresh saves the list position, then asks the playlist manager to expand the list
        // again, which shows the spinner.
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio161507");
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat items count as handled only when a playlist exists; without one they fall through
        // to super.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (trackInfoShowing && infoDialogView != null) {
        TextView textView = (TextView) infoDialogView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty title falls back to the track_has_no_title string, so the title section never
          // disappears.
          if (titleText != null && titleText.length() > 0) {
            textView.setText(titleText);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        // Each optional section has a heading, a divider line and a text view, shown or hidden
        // together according to whether its text is empty; artist, album, year, shoutcast and
        // description all follow this pattern.
        View heading = infoDialogView.findViewById(R.id.artist_heading);
        View line = infoDialogView.findViewById(R.id.artist_line);
        TextView text = (TextView) infoDialogView.findViewById(R.id.artist_text);
        if (artistText != null && artistText.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(artistText);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = infoDialogView.findViewById(R.id.album_heading);
        line = infoDialogView.findViewById(R.id.album_line);
        text = (TextView) infoDialogView.findViewById(R.id.album_text);
        if (albumText != null && albumText.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(albumText);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = infoDialogView.findViewById(R.id.year_heading);
        line = infoDialogView.findViewById(R.id.year_line);
        text = (TextView) infoDialogView.findViewById(R.id.year_text);
        if (yearText != null && yearText.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(yearText);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = infoDialogView.findViewById(R.id.shoutcast_heading);
        line = infoDialogView.findViewById(R.id.shoutcast_line);
        text = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
        if (shoutcastText != null && shoutcastText.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(shoutcastText);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = infoDialogView.findViewById(R.id.description_heading);
        line = infoDialogView.findViewById(R.id.description_line);
        text = (TextView) infoDialogView.findViewById(R.id.description_text);
        if (descriptionText != null && descriptionText.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(descriptionText);
            text.setVisibility(View.VISIBLE);
            // Scrolling is posted so it runs after the dialog lays out the new text; for example,
            // a scrollY of 240 saved before rotation is applied once the rebuilt content is tall
            // enough. It only happens when a description is shown.
            final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, scrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == FETCHING_TRACK_INFO_DIALOG) {
      // This runs on every showDialog(FETCHING_TRACK_INFO_DIALOG), including the framework's
      // restore after recreation, so each call starts a new fetch for currentItem. The callbacks
      // remove this dialog, so the next showDialog builds it again.
      final AudioItem selected = currentItem;
      // Live streams are queried through StreamInfoTask2 for their status page; assets and other
      // items go through a TrackInfoCallback that reads tags and then shows dialog 2.
      if (selected != null) {
        if (selected.type.isLiveStream()) {
          // Only query the stream when its status page hasn't failed before.
          if (isNewHtml(selected.uri)) {
            currentItem = selected;
            // onDownloaded shows the dialog; onError only remembers the URL for the NO_STATUS_PAGE
            // and BAD_HTML codes, so the next request for that stream skips the network.
            Downloader.DownloadListener taskCallback = new Downloader.DownloadListener() {
              @Override
              public void onDownloaded(TrackInfo2 info) {
                showTrackInfo(selected, info);
              }

              @Override
              public void onError(String url, int code) {
                if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
                  lastBadHtml = url;
                }
              }
            };
            StreamInfoTask2 task = new StreamInfoTask2(taskCallback);
            activeTask = task;
            task.execute(selected.uri);
          } else {
            // A stream whose status page failed last time gets the dialog at once with only its
            // title and description.
            showTrackInfo(selected, TrackInfo2.empty());
          }
        } else {
          currentItem = selected;
          // Clears the fetch state and removes the progress dialog before filling the texts, so a
          // later request rebuilds dialog 3 from scratch.
          TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              activeTask = null;
              currentItem = null;
              removeDialog(FETCHING_TRACK_INFO_DIALOG);
              // A null info means no tags were read: the dialog then shows the item's own title
              // and description.
              if (info == null) {
                info = new TrackInfo();
              }
              // With a tag title the dialog title stacks both titles, for example "Intro", a blank
              // line, then "Track 1"; without one it is the item's own title.
              String crlf = System.getProperty("line.separator");
              if (info.title != null && info.title.length() > 0) {
                titleText = selected.title + crlf + crlf + info.title;
              } else {
                titleText = selected.title;
              }

              albumText = info.album;
              artistText = info.artist;
              yearText = info.year;
              descriptionText = selected.description;
              // Shoutcast text is emptied so the shoutcast section hides for files.
              shoutcastText = "";
              scrollY = 0;
              trackInfoShowing = true;
              showDialog(2);
            }
          };
          // Assets open relative to the playlist folder when it is non-empty, for example folder
          // "audio" and uri "a.mp3" open "audio/a.mp3"; with no playlist or an empty folder the
          // uri is used as is.
          if (selected.isAsset()) {
            AssetInfoTask audioTask = new AssetInfoTask(callback);
            activeTask = audioTask;
            try {
              String filename = selected.uri;
              String localFolder = playlist != null ? playlist.folder : null;
              AssetFileDescriptor assetFd;
              if (localFolder == null || "".equals(localFolder)) {
                assetFd = getAssets().openFd(filename);
              } else {
                assetFd = getAssets().openFd(localFolder + "/" + filename);
              }
              audioTask.execute
                  (assetFd);
            } catch (IOException e) {
              e.printStackTrace();
              activeTask = null;
              currentItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(selected, TrackInfo2.empty());
                  }
                });
              }
            }
          } else {
            StreamInfoTask task = new StreamInfoTask(callback);
            activeTask = task;
            task.execute(selected.uri);
          }
        }
      } else {
        // With nothing selected, the progress dialog is removed and a toast shown, posted so it
        // runs after this prepare call and the showDialog that triggered it have returned.
        if (handler != null) {
          handler.post(new Runnable() {
            public void run() {
              removeDialog(FETCHING_TRACK_INFO_DIALOG);
              Toast.makeText(Audio161507.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
      if (shuffleSubMenu != null) {
        int id = R.id.shuffle_mode_on;
        if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        }
        MenuItem itemToCheck = shuffleSubMenu.findItem(id);
        if (itemToCheck != null) {
          itemToCheck.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        MenuItem itemToCheck = repeatSubMenu.findItem(id);
        if (itemToCheck != null) {
          itemToCheck.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions,
            grantResults);
    }
    // The pending request is cleared after any result, granted or not, so a later denial never
    // acts on an old index.
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio161507_activity_title);

    // Set up the player controls.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // With NO_ID the inflated root keeps the id given by its own layout instead of taking the
      // stub's id.
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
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
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The item size doesn't change with the adapter content.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Replaced only while it still holds the Color.WHITE marker, so a value set earlier is kept.
    if (appNameResId == Color.WHITE) {
      appNameResId = AppUtils.getAppNameResId(this);
    }

    boolean found = false;
    boolean wasTrackInfoShowing = false;
    if (savedInstanceState != null) {
      // found means a track info fetch was in progress when the state was saved; together with the
      // showing flag it lifts the playlist age limit below.
      pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
      wasTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoShowing = wasTrackInfoShowing;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      currentItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (currentItem != null) {
        found = true;
      }
      titleText = savedInstanceState.getString("TrackInfoTitle");
      albumText = savedInstanceState.getString("TrackInfoAlbum");
      artistText = savedInstanceState.getString("TrackInfoArtist");
      yearText = savedInstanceState.getString("TrackInfoYear");
      shoutcastText = savedInstanceState.getString("TrackInfoShoutcast");
      descriptionText = savedInstanceState.getString("TrackInfoDescription");
      scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the last title text into the player bar before any service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Check for specific playlist track intent extra.
    Intent intent = getIntent();
    if (intent != null) {
      // The autoplay extra is honored only on a fresh start; a recreated activity sets -1 so
      // rotation does not start the track again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // Check if the playlist manager service is running.
    if (!Audio161507_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio161507_track_types, R.array.Audio161507_track_files);
      if (playlistExpandable) {
        // Skip the age limit when the track info dialog was showing or being fetched.
        refreshPending = true;
        boolean limitAge = false;
        if (!wasTrackInfoShowing && !found) {
          limitAge = true;
        }
        // The one-day limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, sent as MAX_AGE_MILLISECS;
        // when the info dialog was showing or being fetched, 0 is sent instead.
        loadPlaylist(limitAge ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // Build the playlist from the bundled resources.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // This id is also used by expandPlaylist, so the bundled and expanded lists carry the same
        // playlist id.
        playlistBuilder.id = "Audio161507/playlist_14";
        Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
                .fromResources(this, R.array.Audio161507_track_files, R.array.Audio161507_track_titles,
                        R.array.Audio161507_track_descriptions, R.array.Audio161507_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Modes come from the saved preferences, so the new list starts with the user's last
        // shuffle and repeat choice.
        resourceBuilder.shuffleMode = getEffectiveShuffleMode();
        resourceBuilder.repeatMode = getEffectiveRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    } else {
      // The playlist manager is busy; if it is expanding the playlist, show the refresh progress.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio161507_track_types, R.array.Audio161507_track_files);
        refreshPending = playlistExpandable;
      }
      if (Audio161507_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // Set volume control stream type to music.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();
    // Stays -1 when no default display is returned.
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Apply theme colors if defaults.
    applyThemeColors(Color.WHITE);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // Track info result dialog.
      case 2:
        infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoDialogView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                // Both OK and cancel clear the flag, so the dialog is not refilled or reshown
                // after the next recreation.
                trackInfoShowing = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                trackInfoShowing = false;
              }
            }).create();
        break;
      // Progress dialog while the track info loads.
      case FETCHING_TRACK_INFO_DIALOG:

        final ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          // Cancel only acts while a task is running: it cancels the task, forgets the item and
          // removes the dialog so the next request recreates it.
          public void onCancel(DialogInterface dialog) {
            if (activeTask != null) {
              activeTask.cancel(true);
              activeTask = null;
              currentItem = null;
              removeDialog(FETCHING_TRACK_INFO_DIALOG);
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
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

    if (refreshPending) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    blinker.stop();
    if (activeTask != null) {
      activeTask.cancel(true);
      activeTask = null;
    }
    currentItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio161507_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != Color.WHITE) {
      toolbarColor = color;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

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
  public String[] getParentClassNamesArray() {
    final Resources resources = getResources();
    return resources.getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Init player type.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the playback service.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache binding is attempted whenever it is not connected yet.
    if (!cacheBound) {
      cacheBindRequested = true;
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Create the service state receiver and register it.
    if (serviceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
      filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
      filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
      filter.addAction("com.obvavik.shelat.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null) {
        broadcastManager.registerReceiver(serviceReceiver, filter);
      }
    }

    // Create the ringtone receiver and register it.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Create the playlist manager receiver and register it.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio161507.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.obvavik.shelat.Audio161507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.obvavik.shelat.Audio161507.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.obvavik.shelat.Audio161507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.obvavik.shelat.Audio161507.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Update state of service-related widgets.
    updateSeekBarUi();

  }

  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio161507_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind from services.
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
    }

    // Unregister the service state receiver.
    if (serviceReceiver != null) {
      broadcastManager.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }
    // Unregister the ringtone receiver.
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    // Unregister the playlist manager receiver.
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Dropped so the next start looks these views up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  /**
   * Shuffle and repeat modes live in this named file, while list position uses getPreferences,
   * which is private to this activity class.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
  }

  private void saveListState() {
    if (layoutManager != null) {
      // NO_POSITION (-1), when no row is completely visible, is stored as 0. The playlist's player
      // state and current index are saved too when a playlist exists.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    // Tints the shuffle button with the primary color when shuffling and the secondary color when
    // sequential; the sequential branch also resets the icon.
    final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int textColor;
      textColor = 0;
      switch (mode) {
        case SHUFFLE:
          textColor = primaryColor;
          break;
        case SEQUENTIAL:
        default:
          button.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
          );
          textColor = secondaryColor;
          break;
      }
      button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    // ONE_TRACK shows the repeat-one icon, while ALL_TRACKS and OFF show the plain repeat icon.
    // The final tint is primary when any repeat is on and secondary when off.
    final ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      int textColor = 0;
      switch (mode) {
        case ONE_TRACK:
          image.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
          );
          textColor = primaryColor;
          break;
        case ALL_TRACKS:
          image.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
          );
          image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          textColor = primaryColor;
          break;
        case OFF:
        default:
          image.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
          );
          textColor = secondaryColor;
          break;

      }
      image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the local list, then to the service's list, updates the button, persists
   * the mode name and shows the ticker. A null or empty ticker, as from the options menu, means no
   * toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String ticker) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist localPlaylist = null;
    if (audioService != null) {
      localPlaylist = audioService.getPlaylist();
    }
    // The service's list is reshuffled only when it has no local list to compare with or when
    // hasSameOrder reports an order that differs from the local list.
    if (localPlaylist != null) {
      localPlaylist.shuffleMode = mode;
      boolean shuffle = false;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (!localPlaylist.hasSameOrder(playlist)) {
            shuffle = true;
          }
        } else {
          shuffle = true;
        }
        if (shuffle) {
          localPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (ticker != null) {
      if (ticker.length() > 0) {
        showToast(ticker);
      }
    }
  }

  /**
   * Sets the mode on the service and the local list, repaints the indicator and persists the mode
   * name; a null or empty ticker skips the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String ticker) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (ticker != null) {
      if (ticker.length() > 0) {
        showToast(ticker);
      }
    }
  }

  private void updatePlayPauseButtons(boolean playEnabled) {
    // Exactly one of play and pause is visible: pause only when playEnabled is true and this
    // playlist is in the service. For example, a playing service holding another playlist still
    // leaves play visible here.
    boolean enablePauseButton = false;
    if (playEnabled) {
      if (isCurrentPlaylistPlaying()) {
        enablePauseButton = true;
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (enablePauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (enablePauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isCurrentPlaylistPlaying() {
    // The service is playing our playlist.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private String buildNowPlayingText(AudioItem item) {
    // Get the "now playing" text based on the passed-in item.
    String nowPlaying = "";
    if (item != null && item.title != null && item.title.length() > 0) {
      String year = item.year;
      String album = item.album;
      String artist = item.artist;
      boolean hasYear = year != null && year.length() > 0;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean areSubtitlesPresent = false;
      if (hasYear || hasAlbum || hasArtist) {
        areSubtitlesPresent = true;
      }
      if (areSubtitlesPresent) {
        nowPlaying = item.title + " (";
        if (hasYear) {
          nowPlaying += year;
          if (hasAlbum) {
            nowPlaying += ", " + album;
          }
          if (hasArtist) {
            nowPlaying += ", " + artist;
          }
        } else // !(hasYear)
        {
          if (hasAlbum) {
            nowPlaying += album;
            if (hasArtist) {
              nowPlaying += ", " + artist;
            }
          } else // !(hasAlbum)
          {
            if (hasArtist) {
              nowPlaying += artist;
            }
          }
        }
        nowPlaying += ")";
      } else // !(areSubtitlesPresent)
      {
        nowPlaying = item.title;
      }
      if (item.isRemote()) {
        if (nowPlaying.length() > 0) {
          nowPlaying += " ";
        }
        nowPlaying += item.uri;
      }
    } else // no title
    {
      if (item != null && item.uri != null && item.uri.length() > 0) {
        nowPlaying = item.uri;
      }
    }

    nowPlaying = getString(R.string.listening_to, nowPlaying);
    return nowPlaying;
  }

  private void setCurrentTimeText(String time) {
    // Views are looked up lazily and cached; calls made before the controls exist simply do
    // nothing.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when the view is missing, so saved state and the no_track
    // comparisons still see the latest title.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void resetTimeBlink() {
    // Stops the blink and makes the time visible so it never stays hidden in the middle of a
    // blink.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Color.WHITE asks for the primary text color of the toolbar theme; any other value is used
   * directly. Without a toolbar theme attribute, a WHITE argument leaves the previous primaryColor
   * in place.
   */
  private void applyThemeColors(int textColor) {
    if (textColor == Color.WHITE) {
      int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
        primaryColor = textColor;
      }
    } else {
      primaryColor = textColor;
    }
    // The secondary color starts equal to the primary and is replaced by the theme's secondary
    // text color when a toolbar theme exists; the shuffle and repeat buttons use it until their
    // indicator methods retint them.
    secondaryColor = primaryColor;
    int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
    }
    // Set the color for the play/pause icons.
    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // Set the text color for the track title and time.
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    // Set the color for the skip icons.
    image = (ImageView) findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    // Set the text color for the total time.
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  @Override
  public void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio161507");
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {

    if (playlist != null) {
      if (playlist.isValidIndex(index)) {
        AudioItem item = playlist.getItem(index);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, index, 0,
              R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (contextRingtoneEnabled && hasTelephony()) {
          menu.add(1, index, 0,
              R.string.audio_context_menu_ringtone);
        }
        if (contextNotificationEnabled) {
          menu.add(2, index, 0,
              R.string.audio_context_menu_notification_sound);
        }
        if (contextAlarmEnabled) {
          menu.add(3, index, 0,
              R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
          menu.add(4, index, 0,
              R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Process the context menu.
    int menuItemId = item.getItemId();
    if (menuItemId != -1) {
      switch (item.getGroupId()) {
        case 6: { // Track info.
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(menuItemId);
            if (selectedItem != null) {
              // currentItem must be set before showDialog, because preparing dialog 3 reads it to
              // start the fetch.
              currentItem = selectedItem;
              showDialog(FETCHING_TRACK_INFO_DIALOG);
            }
          }
          break;
        }

        case 11: { // Download, then play.
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(menuItemId);
            if (selectedItem != null) {
              if (selectedItem.isDownloadable()) {
                if (!selectedItem.type.isLiveStream()) {
                  // Two request codes from IdGenerator keep the autoplay and load PendingIntents
                  // distinct, since PendingIntents with equal intents and request codes are
                  // shared.
                  int nextId = IdGenerator.next();
                  String nextTitle = selectedItem.title;
                  Intent audioIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null,
                      this, AudioService.class);
                  audioIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", menuItemId);
                  audioIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                  if (playlist != null) {
                    audioIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                  }
                  audioIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio161507_PlaylistManager.getActionPrefix());
                  if (nextTitle != null && !nextTitle.isEmpty()) {
                    audioIntent.putExtra("com.obvavik.shelat.extra.TITLE", nextTitle);
                  }
                  Intent loadIntent = Audio161507_PlaylistManager.createLoadIntent(this,
                      "Audio161507_playlist.json");
                  audioIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, IdGenerator.next(),
                          loadIntent, 0));
                  // The autoplay intent asks AudioService to play this index of this playlist and
                  // carries the manager prefix and a load intent; it is handed to the cache
                  // service with the download, directly when bound or inside a DOWNLOAD intent
                  // otherwise.
                  PendingIntent autoplayIntent = PendingIntent.getService(this,
                      nextId, audioIntent, 0);
                  if (autoplayIntent != null) {
                    if (cacheService != null) {
                      cacheService.download(selectedItem.uri, false, true,
                          autoplayIntent);
                    } else {
                      Intent intent = new Intent(
                          "com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                      intent.putExtra("com.obvavik.shelat.extra.FROM_URI",
                          selectedItem.uri);
                      intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                      intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoplayIntent);
                      startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio161507");
                  } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          }
          break;
        }

        case 12: { // Download.
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(menuItemId);
            if (selectedItem != null) {
              if (selectedItem.isDownloadable()) {
                if (!selectedItem.type.isLiveStream()) {
                  // Same download without autoplay: a direct call when the cache service is bound,
                  // otherwise a DOWNLOAD intent with AUTOPLAY false.
                  if (cacheService != null) {
                    cacheService.download(selectedItem.uri);
                  } else {
                    Intent intent = new Intent(
                        "com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.obvavik.shelat.extra.FROM_URI",
                        selectedItem.uri);
                    intent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                    startService(intent);
                  }
                }
              }
            }
          }
          break;
        }

        case 13: { // Cancel download.
          // Cancelling works only through a bound cache service; there is no intent fallback.
          if (playlist != null && cacheService != null) {
            AudioItem selectedItem = playlist.getItem(menuItemId);
            if (selectedItem != null) {
              cacheService.cancelDownload(selectedItem.uri);
            }
          }
          break;
        }

        case 19: { // Delete cached file.
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(menuItemId);
            if (selectedItem != null) {
              if (cacheService != null) {
                cacheService.deleteDownload(selectedItem.uri);
              } else {
                Intent intent = new Intent(
                    "com.obvavik.shelat.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.obvavik.shelat.extra.FROM_URI",
                    selectedItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }

        case 2: { // Notification sound.
          // The three sound actions first need permission to write system settings on API 23 and
          // later; once that is granted they continue with the storage permission check. The group
          // id doubles as the pending type code.
          if (contextNotificationEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(2, menuItemId);
            } else {
              requestWriteSettingsPermission(2, menuItemId);
            }
          }
          break;
        }

        case 1: { // Ringtone.
          if (contextRingtoneEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(1, menuItemId);
            } else {
              requestWriteSettingsPermission(1, menuItemId);
            }
          }
          break;
        }

        case 3: { // Alarm sound.
          if (contextAlarmEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(3, menuItemId);
            } else {
              requestWriteSettingsPermission(3, menuItemId);
            }
          }
          break;
        }

        case 4: { // Share.
          if (contextShareEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(menuItemId);
              if (selectedItem != null) {
                String contextTitle = buildNowPlayingText(selectedItem);

                // If we got nothing, share something default.
                if (contextTitle.length() == 0) {
                  contextTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, contextTitle);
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

        case 14:
        case 15: // Play.
          playTrack(menuItemId);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio161507");
          break;

        case 18: { // Reset playback progress.
          // When this row is the current track of this playlist in the service, playback seeks to
          // 0 and auto-resume is turned off; the stored progress in a bound cache service is
          // zeroed either way, and the list redraws.
          if (audioService != null && playlist != null) {
            boolean isPlaying = false;
            if (playlist.matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(menuItemId)) {
              isPlaying = true;
            }
            boolean needsAdapterUpdate = false;
            if (isPlaying) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(menuItemId), 0);
              }
              needsAdapterUpdate = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(menuItemId), 0);
              needsAdapterUpdate = true;
            }
            if (needsAdapterUpdate) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }

        case 16: { // Pause.
          // Pause and stop act only when the chosen row is the service's current track of this
          // playlist; other rows are ignored.
          if (audioService != null && playlist != null) {
            boolean isPlaying = false;
            if (playlist.matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(menuItemId)) {
              isPlaying = true;
            }
            if (isPlaying) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }

        case 17: { // Stop.
          if (audioService != null && playlist != null) {
            boolean isPlaying = false;
            if (playlist.matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(menuItemId)) {
              isPlaying = true;
            }
            if (isPlaying) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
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
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the write settings screen.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
    // The pending values are stored first because they must outlive the trip to the settings
    // screen; OK opens the write-settings page for this package, while Cancel or backing out
    // clears them.
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog,
          int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.obvavik.shelat"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener,
        dismissListener);
  }

  private void requestRingtonePermission(final int ringtoneType, final int trackIndex) {
    // Needs the storage permission: with a rationale due a confirm dialog comes first, otherwise
    // the request goes straight out. The request code is the ringtone type, 1 to 3, which
    // onRequestPermissionsResult maps back to a RingtoneManager type.
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;

    // Check if we have write permission.
    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(Audio161507.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener,
            dismissListener);
      } else {
        // An explanation is not required; request the permission. The result will be received in
        // onRequestPermissionsResult().
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
      }
    } else {
      // We already have permission; set the sound.
      switch (ringtoneType) {
        case 1: {
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog alert = builder.create();
    alert.show();
  }

  private boolean canWriteSettings() {
    // Settings.System.canWrite exists only from API 23; earlier versions are treated as allowed.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on devices without
    // a phone radio, gives false, which hides the ringtone entry and blocks the ringtone type in
    // setAsRingtone.
    boolean hasTelephony = false;
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      hasTelephony = true;
    } else {
      if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        hasTelephony = true;
      }
    }
    return hasTelephony;
  }

  private boolean isNewHtml(String html) {
    // Null is never new; any other URL is new unless it equals the single remembered failure, so a
    // second failing stream replaces the first.
    boolean isNew = false;
    if (html != null && !html.equals(lastBadHtml)) {
      isNew = true;
    }
    return isNew;
  }

  private void showToast(String message) {
    // Empty messages are ignored, and one toast object is reused for all messages.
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

  private static boolean isExternalStorageMounted() {
    // Only a fully mounted state counts; a read-only mount reports a different state and fails
    // this check.
    final String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  private static String getEventName() {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private String getRingtoneTypeName(int type) {
    // Maps the three RingtoneManager types to display names and throws for any other value;
    // callers only pass those three.
    int stringId;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(stringId);
  }

  /**
   * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
   * not a live stream and, for the ringtone type only, that telephony exists; each failure shows
   * its own toast. On success SetRingtoneService receives the item, the playlist folder and the
   * type.
   */
  private void setAsRingtone(int pos, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(pos)) {
          item = playlist.getItem(pos);
        }
        if (item != null) {
          if (!item.type.isLiveStream()) {
            if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private void playTrack(int index) {
    // The local current index is set first; playback starts only when the adapter has an item at
    // that index and the service is connected.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem testItem = null;
    if (adapter != null) {
      testItem = adapter.getItem(index);
    }
    if (testItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
        // Player type is not set on this intent, unlike the play button's intent.
        startService(intent);
        // Reset so the track title view is looked up again.
        trackTitleView = null;

        // Bind to the playback service if not already bound so the UI will update.
        if (!serviceBound) {
          // The same play intent doubles as the bind intent when the service is not bound, and the
          // connection callback later refreshes the bar; when bound, the bar is refreshed at once.
          bindRequested = true;
          bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBarUi();
        }
      }
    }
  }

  private void expandPlaylist() {
    // Hands the manager, through a static setter, a playlist built only from id, source, modes and
    // owner, then sends the resource array ids and the file name with save-after-expanding set.
    // The answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shows meanwhile.
    Intent intent = new Intent("com.obvavik.shelat.Audio161507.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio161507_PlaylistManager.class);

    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = "Audio161507/playlist_14";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getEffectiveShuffleMode();
    playlistBuilder.repeatMode = getEffectiveRepeatMode();
    playlistBuilder.ownerClassName = getClass().getName();
    Audio161507_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio161507_track_files);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio161507_track_titles);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio161507_track_descriptions);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio161507_track_types);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
        "Audio161507_playlist.json");
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.obvavik.shelat.Audio161507.PlaylistManager.action.SAVE", null,
        this, Audio161507_PlaylistManager.class);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
        "Audio161507_playlist.json");
    // The static handoff happens before startService so the manager can read this playlist when it
    // handles the save intent.
    Audio161507_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void showRefreshItem() {
    // With the menu item present the spinner is attached now; otherwise progressPending asks
    // onCreateOptionsMenu to attach it once the menu exists.
    boolean startProgress = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgress = false;
    }
    progressPending = startProgress;
  }

  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
    }
    progressPending = false;
  }

  private Playlist.ShuffleMode getEffectiveShuffleMode() {
    // The fallbacks apply only when loadShuffleMode returns null, which happens only without
    // preferences, since a missing stored value defaults to SEQUENTIAL.
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      // Mode hasn't been set yet. If there's a current playlist, use its mode. If there's
      // a current player (but no playlist), use its mode.
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        // No playlist or player. Assume SEQUENTIAL.
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeString = prefs
          .getString("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name());
      // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
      shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getEffectiveRepeatMode() {
    // As with shuffle, the fallbacks apply only without preferences, since a missing stored value
    // defaults to OFF.
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      // Mode hasn't been set yet. If there's a current playlist, use its mode. If there's
      // a current player (but no playlist), use its mode.
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        // No playlist or player. Assume OFF.
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
      repeatMode = Playlist.RepeatMode.valueOf(modeString);
    }
    return repeatMode;
  }

  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Uses the row saved by saveListState, or 0 when nothing was saved.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void refreshPlaylistAdapter() {
    // The first call creates the adapter with this activity as all three listeners; later calls
    // only swap the playlist it shows.
    if (recyclerView == null) {
      return;
    }
    PlaylistAdapter adapter;
    if (recyclerView.getAdapter() == null) {
      adapter = new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_audio161507);
      recyclerView.setAdapter(adapter);
    } else {
      adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListScroll();

    // Autoplay starts only when the service is stopped, or paused on a different playlist; for
    // example, with the service paused on this list the request is just cleared. An index request
    // wins over the track 0 request.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isCurrentPlaylistPlaying = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && !isCurrentPlaylistPlaying) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (!autoPlayPending) {
        return;
      } else {
        boolean isCurrentPlaylistPlaying = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && !isCurrentPlaylistPlaying) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private void loadPlaylist(long maxAge) {
    // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
    // expansion.
    Intent intent = new Intent("com.obvavik.shelat.Audio161507.PlaylistManager.action.LOAD", null,
        Audio161507.this, Audio161507_PlaylistManager.class);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME",
        "Audio161507_playlist.json");
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  // Fills the track info fields for a stream from its status information.
  private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
    String shoutcast;
    // Comparison is by identity with TrackInfo2.empty(), so only that instance selects the
    // title-only text.
    if (info != null && info != TrackInfo2.empty()) {
      String crlf = System.getProperty("line.separator");
      titleText = info.getSongTitle().length() > 0
          ? item.title + crlf + crlf + info.getSongTitle() : item.title;
      // The shoutcast section joins lines with the system separator: online or offline from
      // status, then current and unique listeners, peak, maximum and bitrate.
      shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline) + crlf
          + getString(R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners) + crlf
          + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
          + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
          + getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      titleText = item.title;
      shoutcast = "";
    }
    shoutcastText = shoutcast;
    // Artist, album and year are emptied so those sections hide for streams.
    artistText = "";
    albumText = "";
    yearText = "";
    descriptionText = item.description;
  }

  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    // Fetch state is cleared at once, while the dialog swap is posted to the handler so it runs on
    // the UI thread even when called from a task callback.
    activeTask = null;
    currentItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(FETCHING_TRACK_INFO_DIALOG);
          fillStreamTrackInfo(item, info);
          scrollY = 0;
          trackInfoShowing = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  // Hands the newly loaded playlist to the service, keeping the service's current track.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // If the service's list passes isEqualTo against ours, the current index is not remapped.
        // If it fails matches against the new list, the early return leaves the service's
        // own playlist in place.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // When the service's current index is missing or does not point at the service's current
          // item, the item is looked up in the new list by item, then by URI; for example, a
          // current item at index 4 that sits at index 2 in the new list makes 2 the new current
          // index.
          int currentTrack = servicePlaylist.getCurrentIndex();
          if (currentTrack == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                  audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              currentTrack = newPlaylist.indexOf(item);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              currentTrack = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // The new list takes the service's playback state before it is handed over.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void updateSeekBarUi() {
    // Set up seek bar.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        // Set track length.
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // Update the display if current track is unknown.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // Set progress.
          int position = audioService.getPosition();
          String minsSecs = "0:00";
          // A position or duration of -1 means none is known and shows as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            minsSecs = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(minsSecs);
          int length = audioService.getDuration();
          String lengthText = "0:00";
          if (length != -1) {
            lengthText = TimeFormatter.format(length);
          }
          setTotalTimeText(lengthText);
          // Start the progress updater.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          // Stopped.
          seekBar.setProgress(0);
        }
        // Allow seeking.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only when this playlist is in the service; the time text
            // follows the drag either way while a service exists.
            if (fromUser) {
              if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestart() {
    // After a return from the stopped state an expandable list is refreshed according to the
    // manager's last status: expanded lists are expanded again and saved ones reloaded with a
    // one-day limit.
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio161507_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  /**
   * Registered for the ringtone service's success and error broadcasts.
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

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // When the playlist has been loaded, use it.
      if ("com.obvavik.shelat.Audio161507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced, so it compares the service against the
        // previous list; a service without a playlist counts as matching.
        boolean serviceMatches = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          serviceMatches = false;
        }
        Playlist.RepeatMode previousRepeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode previousShuffleMode = getEffectiveShuffleMode();
        Playlist loadedPlaylist = Audio161507_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = previousRepeatMode;
          playlist.shuffleMode = previousShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getEffectiveShuffleMode());
          updateRepeatIndicator(getEffectiveRepeatMode());
          // Save the playlist to the local filesystem.
          savePlaylist();
          if (serviceMatches) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateSeekBarUi();
          if (audioService != null && isCurrentPlaylistPlaying() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.obvavik.shelat.Audio161507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.obvavik.shelat.Audio161507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean serviceMatches = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          serviceMatches = false;
        }
        Playlist.RepeatMode previousRepeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode previousShuffleMode = getEffectiveShuffleMode();
        Playlist loadedPlaylist = Audio161507_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = previousRepeatMode;
          playlist.shuffleMode = previousShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getEffectiveShuffleMode());
          updateRepeatIndicator(getEffectiveRepeatMode());
          if (serviceMatches) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshItem();
      } else if ("com.obvavik.shelat.Audio161507.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for text that is not a PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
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

  /**
   * Reconciles cache states with the files on disk and the player, off the UI thread; owner must
   * be set before execute, since every step reads its fields.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio161507 owner;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] arguments) {
      boolean needsAdapterRefresh = false;
      if (owner.playlist != null && owner.cacheService != null) {
        // Local file checks count only when NetworkState.isWifi() is true, so off wifi pinned
        // items are marked not downloaded and downloaded ones reset to NONE.
        boolean allowLocal = NetworkState.isWifi();
        boolean allowWeb = NetworkState.isOnline();
        // Check each item to see if it's in the cache.
        if (owner.audioService != null) {
          boolean inPlayer = owner.playlist.matches(owner.audioService.getPlaylist());
          // When this list is not in the player, currentItem is AudioItem.empty(); isCurrent then
          // never matters, because every use also requires inPlayer.
          AudioItem currentItem = inPlayer ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int numItems = owner.playlist.size();
          // Update the cache so that if any items are listed as cached, they really are.
          for (int i = 0; i < numItems && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);
              if (owner.cacheService.hasItem(fromUri)) {
                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                // A pinned item whose file is missing is marked not downloaded; a downloaded one
                // is confirmed or reset to NONE, and the list is flagged for a redraw either way.
                if (cacheItem.pinned) {
                  if (!(allowLocal && owner.isCachedFileAvailable(cacheItem.fileName))) {
                    owner.cacheService.setDownloaded(fromUri, false);
                    needsAdapterRefresh = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Check to make sure the file is actually in the cache, and update the state if not.
                  if (allowLocal && owner.isCachedFileAvailable(cacheItem.fileName)) {
                    owner.cacheService.setDownloaded(fromUri, true);
                  } else {
                    owner.cacheService.setState(fromUri,
                        CacheItem.CacheState.NONE);
                  }
                  needsAdapterRefresh = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading while online when they are downloadable and not
                // live streams; a PLAYING or STREAMING row that is not the player's current track
                // is set to STOPPED.
                if (allowWeb && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    owner.cacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) && (!inPlayer || !isCurrent)) {
                  // Set as stopped if not the current player item.
                  owner.cacheService.setState(fromUri,
                      CacheItem.CacheState.STOPPED);
                  needsAdapterRefresh = true;
                }
              }
              // The player's current row gets STREAMING, PLAYING or PAUSED from the service; a
              // stopped player leaves its state as it is.
              if (inPlayer && isCurrent) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.cacheService.setState(fromUri,
                        CacheItem.CacheState.STREAMING);
                  } else {
                    owner.cacheService.setState(fromUri,
                        CacheItem.CacheState.PLAYING);
                  }
                  needsAdapterRefresh = true;
                } else if (owner.audioService.isPaused()) {
                  owner.cacheService.setState(fromUri,
                      CacheItem.CacheState.PAUSED);
                  needsAdapterRefresh = true;
                }
              }
            }
          }
        } else {
          // Without the player only the cached files are checked.
          int numItems = owner.playlist.size();
          for (int i = 0; i < numItems && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              if (owner.cacheService.hasItem(fromUri)) {
                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                if (cacheItem.pinned) {
                  if (!(allowLocal && owner.isCachedFileAvailable(cacheItem.fileName))) {
                    owner.cacheService.setDownloaded(fromUri, false);
                    needsAdapterRefresh = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Check to make sure the file is actually in the cache, and update the state if not.
                  if (allowLocal && owner.isCachedFileAvailable(cacheItem.fileName)) {
                    owner.cacheService.setDownloaded(fromUri, true);
                  } else {
                    owner.cacheService.setState(fromUri,
                        CacheItem.CacheState.NONE);
                  }
                  needsAdapterRefresh = true;
                }
              }
            }
          }
        }
      }
      // Boxed to a Boolean, which onPostExecute unboxes to decide on a redraw; cancelled runs
      // never redraw.
      return needsAdapterRefresh;
    }

    @Override
    protected final void onPostExecute(Object result) {
      boolean needsAdapterRefresh = ((Boolean) result).booleanValue();
      if (!isCancelled() && needsAdapterRefresh) {
        if (owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            // Refresh the adapter so it sees the updated cache state.
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  private boolean isCachedFileAvailable(String fileName) {
    // Requires a bound cache service, a non-empty name and an existing file at the path the cache
    // service gives.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getPath(fileName)).exists();
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every broadcast is ignored unless this playlist is the service's, so another screen's
     * playback never changes this bar.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
        String name = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
        intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
        // valueOf throws when the state extra is missing or not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
        switch (state) {
          // Stopped resets the bar, time and buttons and blanks the title unless it already shows
          // no_track; Preparing shows the now-playing text; Playing refreshes the whole bar;
          // Paused starts the blink. The list is redrawn after every state.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            resetTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updateSeekBarUi();
            updatePlayPauseButtons(true);
            resetTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;

        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Position updates apply only while the bar exists, with 0 when the extra is absent.
          int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // While stopped, clear the title unless it already shows "no track".
        String titleText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track.
        if (titleText == null || titleText.length() == 0) {
          titleText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            titleText = "";
          }
        }
        setTrackTitle(titleText);
      } else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
        String messageText = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
        // Error text from the service replaces the title; a missing message leaves it unchanged.
        if (messageText != null) {
          setTrackTitle(messageText);
        }
      }
    }
  }

}
