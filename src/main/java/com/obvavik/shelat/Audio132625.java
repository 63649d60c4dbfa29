/*
 * Shows an audio playlist in a RecyclerView with a control bar (play, pause, previous, next,
 * shuffle, repeat and a seek bar), drives playback through a bound AudioService and drives
 * downloads through a bound AudioCacheService. The playlist is either built directly from resource
 * arrays or, when expandable, loaded or expanded by the Audio132625_PlaylistManager service; its
 * results arrive as local broadcasts handled by PlaylistManagerReceiver and reach the service
 * through mergePlaylist. Both services are bound and all receivers registered in onStart and
 * released in onStop, while playerConnection reconciles playlists and runs any launch auto-play
 * once AudioService connects. Shuffle and repeat modes are stored in shared preferences and
 * override the modes of any loaded playlist. Setting a ringtone, notification or alarm sound
 * passes through the write-settings screen and then the storage permission, with the request kept
 * in pendingRequestCode and pendingTrackIndex between steps.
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
import android.content.res.AssetManager;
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

import com.obvavik.shelat.Playlist.RepeatMode;
import com.obvavik.shelat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener. Row taps come back through onItemClick, and long-press menus through
 * onCreateItemContextMenu and onContextItemSelected. Most state lives in fields that outlive a
 * single callback: bound service references, the current playlist, cached views and the track-info
 * dialog data. Several of these are copied into the instance state bundle so they survive
 * recreation.
 */
public class Audio132625
    extends
        AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;

  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it with the
   * "material" argument.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Holds the last real swatch color from onToolbarSwatchReady, which also paints the music
   * controls background with it.
   */
  private int toolbarColor;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * True while the track info dialog (id 2) is meant to be up. showTrackInfo sets it, and that
   * dialog's OK and cancel handlers clear it. It is saved so onPrepareDialog refills the dialog
   * after recreation.
   */
  boolean showingTrackInfo;
  /**
   * -1 means not resolved yet; onCreate looks it up once, and both share paths use it to put the
   * app name into their fallback message.
   */
  int appNameResId = -1;
  /**
   * Pending ringtone request: code 1, 2 or 3 for ringtone, notification or alarm sound, paired
   * with the track index below; -1 in both means nothing is pending. The pair is kept across the
   * write-settings screen, the permission dialog and recreation, and is cleared when a request
   * finishes or is declined.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Start values only. applyToolbarTheme replaces both from the toolbar theme or the swatch title
   * color, and the icon update methods read them to tint controls as on or off.
   */
  private int activeTint = 0xDFFFFFFF;
  private int inactiveTint = 0xDFFFFFFF;
  /**
   * serviceBound is set by playerConnection once AudioService connects. bindRequested is set as
   * soon as bindService is called, so onStart does not bind a second time while the connection is
   * still pending. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean bindRequested = false;
  private boolean cacheBound;
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  /**
   * Toggled on each blinker tick to flash the current time label while playback is paused.
   */
  private boolean blinkVisible = false;
  private Playlist playlist;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Created with the activity and so tied to the looper of its thread. showTrackInfo and the error
   * paths of onPrepareDialog post their dialog and toast work through it.
   */
  private final Handler uiHandler = new Handler();
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog. onSaveInstanceState reads it from the dialog's scroll
   * view, onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for each new
   * item.
   */
  int trackInfoScrollY;
  /**
   * Values displayed by the track info dialog; an empty or null value hides the matching row, and
   * all six go into the instance state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose information is being fetched while the progress dialog (id 3) is up. It is
   * parcelled into the saved state so the fetch can start again after recreation; null means no
   * fetch is waiting.
   */
  AudioItem pendingItem;
  TrackInfoTask infoTask;
  /**
   * Compared against an item's uri by hasNewHtml; a live stream whose uri equals it skips the
   * network fetch and shows empty info. Declared volatile, so a write on one thread is visible to
   * reads on others.
   */
  volatile String lastBadHtml;
  private int displayRotation = -1;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is used once, by
   * playerConnection or by refreshAdapter, whichever first finds both a playlist and a service.
   */
  private int autoPlayTrack = -1;
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  private MetadataTask cacheLoader;
  private SyncCacheTask cacheTask;
  private MenuItem refreshItem;
  /**
   * progressWhenReady records a refresh spinner requested before the options menu existed, so
   * onCreateOptionsMenu can show it later. refreshNeeded decides whether the refresh item is kept
   * in the menu at all; only expandable playlists set it.
   */
  private boolean progressWhenReady;
  private boolean refreshNeeded;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved with
   * the instance state and compared with the no_track string to decide whether the title may be
   * replaced.
   */
  private String statusText;

  public Audio132625()
  {
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio132625_activity_title);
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Builds the now-playing line from the item's fields: the title, then any of album, artist and
   * year in parentheses, then the uri for remote items. For example, title "Song", empty album,
   * artist "Band" and year "1999" give "Song (Band, 1999)". Without a title the uri alone is used,
   * and a null item gives an empty description; the result is always passed through the
   * listening_to format string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String trackDescription = "";

    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // Every field present after the first one gets a ", " prefix, so the parenthesis never
        // opens with a separator, and a title with no other fields gets no parentheses at all.
        if (hasAlbum || hasArtist || hasYear)
        {
          trackDescription = title + " (";
          if (hasAlbum)
          {
            trackDescription += album;
            if (hasArtist)
            {
              trackDescription += ", " + artist;
            }
            if (hasYear)
            {
              trackDescription += ", " + year;
            }
          }
          else if (hasArtist)
          {
            trackDescription += artist;
            if (hasYear)
            {
              trackDescription += ", " + year;
            }
          }
          else if (hasYear)
          {
            trackDescription += year;
          }

          trackDescription += ")";
        }
        else
        {
          trackDescription = title;
        }

        // Remote items also carry their uri after a space, so the shared text points at the stream
        // or file.
        if (item.isRemote())
        {
          if (trackDescription.length() > 0)
          {
            trackDescription += " ";
          }
          trackDescription += item.uri;
        }
      }
      else
      {
        String url = item.uri;
        if (url != null && url.length() > 0)
        {
          trackDescription = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, trackDescription);
  }

  /**
   * Final step of the ringtone flow, reached once permissions are settled. ringtoneType here is a
   * RingtoneManager TYPE_ constant, not the 1–3 code used for permission requests. Each failed
   * check ends in a toast: no mounted external storage, no playlist, a bad index, a live stream,
   * or a phone ringtone on a device without telephony. Otherwise SetRingtoneService receives the
   * item, the playlist folder and the type, and it answers with the broadcasts SetRingtoneReceiver
   * is registered for.
   */
  private void startSetRingtone(int trackIndex, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = null;

        if (playlist.isValidIndex(trackIndex))
        {
          item = playlist.getItem(trackIndex);
        }

        if (item != null)
        {
          // Live streams are refused for every type before the telephony check is reached.
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
              Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Second permission step. ringtoneType is the 1–3 code; it is stored in pendingRequestCode and
   * used directly as the permission request code, so onRequestPermissionsResult can tell the three
   * cases apart. If WRITE_EXTERNAL_STORAGE is not granted, the system dialog is requested, with a
   * confirm dialog first when the platform asks for a rationale. If it is already granted, the
   * code is mapped to its RingtoneManager type at once and the pending pair is cleared.
   */
  private void requestStoragePermission(final int ringtoneType, final int trackIndex)
  {
    pendingRequestCode = ringtoneType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface origin, int which)
          {
            switch (which)
            {
            // OK reads the request code from the field, which was set to ringtoneType at the start
            // of this method.
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio132625.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
              break;

            // The negative button declines, so the pending pair is dropped and no request is made.
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface origin)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    }
    else
    {
      // With the permission already held, codes 1, 2 and 3 become TYPE_RINGTONE, TYPE_NOTIFICATION
      // and TYPE_ALARM. Any other code starts nothing but still clears the pending pair.
      switch (ringtoneType)
      {
      case 1:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * First permission step, used when Settings.System.canWrite is false. After a confirm dialog it
   * opens the system write-settings screen for this package with request code 50. onActivityResult
   * checks the permission again and, if it is granted, continues with requestStoragePermission
   * using the stored pending pair.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
  {
    pendingRequestCode = ringtoneType;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface origin, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
        {
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.obvavik.shelat"));
          startActivityForResult(intent, 50);
          break;
        }

        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface origin)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * The same listener handles both buttons, so callers branch on the which value (BUTTON_POSITIVE
   * or not). Dismissing with back or an outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Only request code 50, the write-settings screen, is handled here. The result code is ignored
   * and canWriteSettings decides whether the flow continues, which also needs both pending values
   * still set; without the permission they are cleared. Every result is then passed on to the
   * superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
        {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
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
      int id = v.getId();
      if (id == R.id.play)
      {
        // Play hands the local playlist to the service, resets its start position and starts the
        // play action with player type 0 at the playlist's current index, or at 0 when there is no
        // playlist.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio132625");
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
        // When the service plays this playlist, previous and next go to the service so playback
        // moves. Otherwise only the local cursor moves, and the list is redrawn to show the new
        // current row.
        if (isPlayingCurrentPlaylist())
        {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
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
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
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
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between the two modes; any mode other than SEQUENTIAL counts as on and
        // switches back to SEQUENTIAL.
        ShuffleMode mode = getShuffleMode();
        if (mode == ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step is saved and announced
        // by a toast.
        RepeatMode mode = getRepeatMode();
        switch (mode)
        {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
      }
    }
  }

  /**
   * Row taps from PlaylistAdapter. A negative index, such as RecyclerView.NO_POSITION (-1), is
   * ignored; otherwise the track plays and a Play event is logged.
   */
  @Override
  public final void onItemClick(int index)
  {
    if (index < 0)
    {
      return;
    }

    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio132625");
  }

  /**
   * The group id of a context item selects the action and its item id carries the track index,
   * matching how onCreateItemContextMenu adds entries. An item id of -1 or an unknown group goes
   * to the superclass. Every handled group returns true, even when a precondition fails and
   * nothing happens.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1)
    {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    switch (groupId)
    {
    // Track info
    case 6:
      // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts the
      // fetch, which ends in showTrackInfo.
      if (playlist != null)
      {
        AudioItem trackItem = playlist.getItem(itemId);
        if (trackItem != null)
        {
          pendingItem = trackItem;
          showDialog(3);
        }
      }
      break;

    // Ringtone
    case 1:
      // Ringtone, notification and alarm share one flow. Without WRITE_SETTINGS the settings
      // screen comes first, and the storage check follows from onActivityResult; with it, the
      // storage check runs now.
      if (ringtoneAllowed)
      {
        if (canWriteSettings())
        {
          requestStoragePermission(1, itemId);
        }
        else
        {
          requestWriteSettingsPermission(1, itemId);
        }
      }
      break;

    // Notification sound
    case 2:
      if (notificationAllowed)
      {
        if (canWriteSettings())
        {
          requestStoragePermission(2, itemId);
        }
        else
        {
          requestWriteSettingsPermission(2, itemId);
        }
      }
      break;

    // Alarm sound
    case 3:
      if (alarmAllowed)
      {
        if (canWriteSettings())
        {
          requestStoragePermission(3, itemId);
        }
        else
        {
          requestWriteSettingsPermission(3, itemId);
        }
      }
      break;

    // Share
    case 4:
      // Share sends text/plain worded like the now-playing line, falling back to the app name when
      // the built message is empty, and starts an ACTION_SEND activity. A missing playlist or item
      // gives an error toast and starts nothing.
      if (shareAllowed)
      {
        Intent shareIntent = null;
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null)
          {
            String message = buildNowPlayingText(trackItem);
            if (message.length() == 0)
            {
              message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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

        if (shareIntent != null)
        {
          startActivity(shareIntent);
        }
      }
      break;

    // Download, then play
    case 11:
      // Download-then-play applies only to downloadable, non-live items. The play intent for
      // AudioService is wrapped in a PendingIntent and handed to the cache service, which holds it
      // together with the download. It carries the track index, player type 0, the playlist id,
      // the manager's preference prefix, the title when present, and a second PendingIntent that
      // asks the playlist manager to load the saved JSON playlist.
      if (playlist != null)
      {
        AudioItem trackItem = playlist.getItem(itemId);
        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
        {
          // Each PendingIntent gets a fresh request code from IdGenerator. With flags 0 the
          // platform hands back an existing PendingIntent when the request code and intent match,
          // and that one would keep its old extras.
          int requestCode = IdGenerator.next();
          String title = trackItem.title;
          Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
          if (playlist != null)
          {
            playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
          }
          playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX",
            Audio132625_PlaylistManager.getPrefsName());
          if (title != null && !title.isEmpty())
          {
            playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
          }
          Intent loadIntent = Audio132625_PlaylistManager.createLoadIntent(this, "Audio132625_playlist.json");
          playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoplayIntent != null)
          {
            // A bound cache service is called directly; otherwise the same request goes out as a
            // DOWNLOAD intent that starts the service.
            if (audioCacheService != null)
            {
              audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", trackItem.uri);
              downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio132625");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;

    // Download
    case 12:
      // Plain download: same eligibility check as above, with autoplay false and no play intent.
      if (playlist != null)
      {
        AudioItem trackItem = playlist.getItem(itemId);
        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
        {
          if (audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", trackItem.uri);
            downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            audioCacheService.download(trackItem.uri);
          }
        }
      }
      break;

    // Cancel download
    case 13:
      // Cancelling needs the bound cache service; without it this selection does nothing.
      if (playlist != null && audioCacheService != null)
      {
        AudioItem trackItem = playlist.getItem(itemId);
        if (trackItem != null)
        {
          audioCacheService.cancelDownload(trackItem.uri);
        }
      }
      break;

    // Play
    case 14:
    // Groups 14 and 15 both just play the track and log the event.
    case 15:
      playTrack(itemId);

      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Play", "Audio132625");
      break;

    // Pause
    case 16:
      // Pause and stop act only when the service plays this playlist and the chosen track is its
      // current one. Auto-resume is turned off so the track stays paused or stopped.
      if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
        && playlist.isCurrentIndex(itemId))
      {
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;

    // Stop
    case 17:
      if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
        && playlist.isCurrentIndex(itemId))
      {
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;

    // Rewind to the start of the track
    case 18:
      // Rewind: for the current track of this playlist, the service seeks to 0 and the cached
      // progress is reset. For any other track only the stored progress in the cache service is
      // reset, which needs that service bound. The list is redrawn only when something changed.
      if (audioService != null && playlist != null)
      {
        boolean changed = false;
        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);
          if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
          }
          changed = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setProgress(playlist.getUri(itemId), 0);
          changed = true;
        }

        if (changed)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;

    // Delete the cached file
    case 19:
      // Deletes the cached copy through the bound service, or by starting the service with a
      // DELETE intent.
      if (playlist != null)
      {
        AudioItem trackItem = playlist.getItem(itemId);
        if (trackItem != null)
        {
          if (audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", trackItem.uri);
            startService(deleteIntent);
          }
          else
          {
            audioCacheService.deleteDownload(trackItem.uri);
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
   * Builds the screen and decides where the playlist comes from. The music controls stub is
   * inflated before the button lookups so views added by it can be found. Listeners are attached
   * only to buttons that exist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio132625_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated view keeps the id from its own layout instead of taking a
      // replacement id.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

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

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
    // relayout on updates.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1)
    {
      appNameResId = AppUtils.getAppNameResId(this);
    }

    // Restore the saved instance state, if any
    boolean showingTrackInfo = false;
    // The local flag becomes true when the dialog was showing or a fetch was pending, while the
    // field keeps only the saved dialog state. Both are used below to choose the playlist cache
    // age.
    if (savedInstanceState != null)
    {
      pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
      {
        showingTrackInfo = true;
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
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // The launch intent may request a track to auto-play.
    Intent intent = getIntent();
    if (intent != null)
    {
      // The auto-play extra is honoured only on a fresh start. After recreation savedInstanceState
      // is non-null and autoPlayTrack stays -1, so a rotation does not restart the track.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // If the manager service is already loading or expanding, no new request is sent and its
    // broadcast will deliver the playlist. On a fresh start expandability is computed here,
    // otherwise it was restored above; the spinner is shown while an expansion runs.
    if (Audio132625_PlaylistManager.isLoadingOrExpanding(this))
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio132625_track_types,
          R.array.Audio132625_track_files);
        refreshNeeded = playlistExpandable;
      }

      if (Audio132625_PlaylistManager.isExpanding(this))
      {
        showRefreshMenu();
      }
    }
    else
    {
      // Expandable playlists are loaded from the saved JSON file by the manager, which replies
      // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The maximum age is one day normally, and 0
      // when track info was showing or being fetched.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio132625_track_types,
        R.array.Audio132625_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        long expiryMillis = (!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
        loadPlaylist(expiryMillis);
      }
      else
      {
        // Non-expandable playlists are built at once from the resource arrays, with the saved
        // shuffle and repeat modes and the same id expandPlaylist uses, and then shown.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio132625/playlist_86";
        builder = builder.fromResources(this, R.array.Audio132625_track_files,
          R.array.Audio132625_track_titles, R.array.Audio132625_track_descriptions, R.array.Audio132625_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshAdapter();
      }
    }

    // Set the volume control stream type
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);

    // The display rotation at creation time is kept in displayRotation.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display defaultDisplay = wm.getDefaultDisplay();
    if (defaultDisplay != null)
    {
      displayRotation = defaultDisplay.getRotation();
    }

    // -1 means no swatch title color is known yet, so the colors come from the toolbar theme.
    applyToolbarTheme(-1);
  }

  /**
   * Asks the manager service to load the saved playlist file, passing expiryMillis as the maximum
   * age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long expiryMillis)
  {
    Intent intent = new Intent("com.obvavik.shelat.Audio132625.PlaylistManager.action.LOAD", null, this,
      Audio132625_PlaylistManager.class);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio132625_playlist.json");
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
    startService(intent);
  }

  /**
   * Managed dialogs: id 2 shows the collected track info, and id 3 is the indeterminate progress
   * dialog shown while that info is fetched. Each is created once and then reused until removed,
   * so the per-show content is filled in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id)
    {
    // Track info
    case 2:
      // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
      // reach its fields and scroll view.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();

      break;

    // Getting track info
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;

      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling stops the running task and removes the dialog, so the next showDialog(3) builds
      // it afresh and onPrepareDialog starts a new fetch. When no task exists, nothing is removed.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          if (infoTask != null)
          {
            infoTask.cancel(true);
            infoTask = null;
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
   * Share is placed in the action bar with its icon, or removed when sharing is off. The refresh
   * item is kept only when refreshNeeded; its reference is stored so showRefreshMenu can swap in
   * the progress view, and a spinner requested before the menu existed is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled)
    {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null)
      {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenu != null)
        {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
      {
        showRefreshMenu();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Builds the long-press menu for a row. Each entry uses its action as the group id and the row
   * index as the item id, which onContextItemSelected decodes. The track-info entry needs a
   * non-null item, and the ringtone entry also needs telephony. An invalid index or a missing
   * playlist gives an empty menu.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);

        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony())
      {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed)
      {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed)
      {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
      {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
  }

  /**
   * Stops the pause blink and cancels a running track-info task before the activity goes. The
   * service reference is dropped here, while unbinding is done in onStop.
   */
  @Override
  public void onDestroy()
  {
    blinker.stop();
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean consumed = true;

    // Handle item selection
    switch (item.getItemId())
    {
    // The list position is saved before expansion, so refreshAdapter can scroll back to it when
    // the new playlist arrives.
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Refresh", "Audio132625");
      break;

    // Always just shows the no-current-track toast.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;

    // The mode items return not consumed, so the superclass still sees them after the mode is
    // applied. Repeat items are applied only when a playlist exists.
    case R.id.shuffle_mode_off:
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      consumed = false;
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode(ShuffleMode.SHUFFLE, null);
      consumed = false;
      break;

    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
      else
      {
        consumed = false;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
      else
      {
        consumed = false;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
      else
      {
        consumed = false;
      }
      break;

    case R.id.share:
    {
      String message = "";

      if (audioService != null && audioService.hasTrack())
      {
        // First we try the currently playing item in the service.
        // If we get a title that's not empty or "No track", that's the item to use.
        String trackName = audioService.getNowPlayingText();
        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
        {
          message = getString(R.string.listening_to, trackName);
        }

        // If it's a remote item, we tack on the URL.
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null)
        {
          if (audioItem.isRemote())
          {
            if (message.length() > 0)
            {
              message += " ";
            }
            message += audioItem.uri;
          }
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        // Otherwise we ask the playlist
        message = buildNowPlayingText(playlist.getCurrentItem());
      }

      // If neither the service nor the playlist gave text, the message names the app instead.
      if (message.length() == 0)
      {
        message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
      }

      Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
      startActivity(shareIntent);
    }
    break;

    case R.id.stop:
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    break;

    default:
      consumed = false;
    }

    // Any item not consumed here goes to the superclass.
    return consumed || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position and player state each time the activity leaves the foreground, and
   * ends the retain flag.
   */
  @Override
  public void onPause()
  {
    super.onPause();

    savePlaybackState();

    retainingInstance = false;
  }

  /**
   * Fills the managed dialogs each time they are shown. For id 2 it copies the track info fields
   * into the view; for id 3 it starts the right fetch task for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
    // Track info
    case 2:
      // Fields are filled only when the dialog is meant to show and its view exists.
      if (showingTrackInfo && trackInfoView != null)
      {
        // Fill in the title, and the other fields, hiding those
        // whose value is empty or null
        TextView textView;

        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          String value = trackInfoTitle;
          // A missing title shows the track_has_no_title text rather than hiding the row.
          value = (value != null && value.length() > 0 ? value : getString(R.string.track_has_no_title));
          textView.setText(value);
        }

        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistUnderlineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        String artistValue = trackInfoArtist;
        if (artistValue != null && artistValue.length() > 0)
        {
          if (artistHeadingView != null)
          {
            artistHeadingView.setVisibility(View.VISIBLE);
          }

          if (artistUnderlineView != null)
          {
            artistUnderlineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(artistValue);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeadingView != null)
          {
            artistHeadingView.setVisibility(View.GONE);
          }

          if (artistUnderlineView != null)
          {
            artistUnderlineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        // Album data
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumUnderlineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        String albumValue = trackInfoAlbum;
        if (albumValue != null && albumValue.length() > 0)
        {
          if (albumHeadingView != null)
          {
            albumHeadingView.setVisibility(View.VISIBLE);
          }

          if (albumUnderlineView != null)
          {
            albumUnderlineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(albumValue);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeadingView != null)
          {
            albumHeadingView.setVisibility(View.GONE);
          }

          if (albumUnderlineView != null)
          {
            albumUnderlineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        // Year data
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearUnderlineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        String yearValue = trackInfoYear;
        if (yearValue != null && yearValue.length() > 0)
        {
          if (yearHeadingView != null)
          {
            yearHeadingView.setVisibility(View.VISIBLE);
          }

          if (yearUnderlineView != null)
          {
            yearUnderlineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(yearValue);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeadingView != null)
          {
            yearHeadingView.setVisibility(View.GONE);
          }

          if (yearUnderlineView != null)
          {
            yearUnderlineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        // Shoutcast data
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastUnderlineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        String shoutcastValue = trackInfoShoutcast;
        if (shoutcastValue != null && shoutcastValue.length() > 0)
        {
          if (shoutcastHeadingView != null)
          {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }

          if (shoutcastUnderlineView != null)
          {
            shoutcastUnderlineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(shoutcastValue);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeadingView != null)
          {
            shoutcastHeadingView.setVisibility(View.GONE);
          }

          if (shoutcastUnderlineView != null)
          {
            shoutcastUnderlineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        // Description data
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionUnderlineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        String descriptionValue = trackInfoDescription;
        if (descriptionValue != null && descriptionValue.length() > 0)
        {
          if (descriptionHeadingView != null)
          {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }

          if (descriptionUnderlineView != null)
          {
            descriptionUnderlineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(descriptionValue);
            textView.setVisibility(View.VISIBLE);

            // The scroll position is restored in a posted Runnable so it runs after the dialog has
            // been laid out; before layout the content has no height to scroll into.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
        else
        {
          if (descriptionHeadingView != null)
          {
            descriptionHeadingView.setVisibility(View.GONE);
          }

          if (descriptionUnderlineView != null)
          {
            descriptionUnderlineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
      }
      break;

    // Getting track info
    case 3:
      final AudioItem item = pendingItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // Live streams are queried with StreamInfoTask2 unless their uri equals lastBadHtml. In
          // that case empty info is shown at once, and showTrackInfo falls back to the item's
          // title.
          if (hasNewHtml(item.uri))
          {
            pendingItem = item;
            LiveTrackInfoCallback callback = new LiveTrackInfoCallback(Audio132625.this, item);
            StreamInfoTask2 task = (new StreamInfoTask2(callback));
            infoTask = task;
            task.execute(item.uri);
          }
          else
          {
            showTrackInfo(item, TrackInfo2.empty());
          }
        }
        else
        {
          pendingItem = item;
          TrackInfoTaskCallback callback = new TrackInfoTaskCallback(Audio132625.this, item);

          // Assets are opened through AssetManager with the playlist folder as prefix when one is
          // set; folder "audio" and uri "intro.mp3" give "audio/intro.mp3". Other non-live items
          // are queried from their uri with StreamInfoTask.
          if (item.isAsset())
          {
            AssetInfoTask task = (new AssetInfoTask(callback));
            infoTask = task;
            try
            {
              String assetUrl = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder))
              {
                assetUrl = folder + "/" + assetUrl;
              }

              AssetManager manager = getAssets();
              AssetFileDescriptor afd = manager.openFd(assetUrl);
              task.execute(afd);
            }
            catch (IOException e)
            {
              // If openFd fails, the task never runs. The state is cleared, and removing the
              // progress dialog and a toast naming the track are posted to run after the current
              // showDialog call.
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (uiHandler != null)
              {
                uiHandler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDialog(3);
                    String message = getString(R.string.unable_to_get_track_info2, item.title);
                    Toast.makeText(Audio132625.this, message, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          }
          else
          {
            StreamInfoTask task = (new StreamInfoTask(callback));
            infoTask = task;
            task.execute(item.uri);
          }
        }
      }
      else
      {
        // Without a pending item, as after a cancelled fetch, the progress dialog is removed and a
        // generic error toast is shown, also through the handler.
        if (uiHandler != null)
        {
          uiHandler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(3);
              String message = getString(R.string.unable_to_get_track_info);
              Toast.makeText(Audio132625.this, message, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
      break;
    }
  }

  /**
   * Checks the submenu entry that matches the current shuffle and repeat modes each time the menu
   * is shown, so the checked state follows changes made with the control bar.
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
        ShuffleMode mode = getShuffleMode();
        int id = (mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        menuItem = subMenu.findItem(id);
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
        RepeatMode mode = getRepeatMode();
        int id = 0;
        switch (mode)
        {
        case OFF:
          id = R.id.repeat_mode_off;
          break;

        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        }
        menuItem = subMenu.findItem(id);
        if (menuItem != null)
        {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1, 2 and 3 are the pending ringtone codes; on a grant, the saved track index is
   * used with the matching RingtoneManager type. The pending pair is cleared after every result,
   * granted or not, and other codes go to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, String[] permissions,
    int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      // An empty grantResults array, which the platform delivers when the request is interrupted,
      // counts as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For expandable playlists, returning from the background requests an ad refresh and rereads the
   * manager's saved status. EXPANDED starts another expansion, SAVED reloads the file with a
   * one-day maximum age, and other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus status = Audio132625_PlaylistManager.readStatus(this);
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

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Marks a configuration change in progress; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the pending ringtone request, the pending fetch item, the dialog flag and data, and the
   * refresh state under the keys onCreate reads back. The scroll offset is taken from the live
   * dialog view only while that dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("PendingRequestCode", pendingRequestCode);
    outState.putInt("PendingTrackIndex", pendingTrackIndex);

    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      // Retrieves and saves the current scroll position
      View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollViewView != null)
      {
        trackInfoScrollY = scrollViewView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // Save track info data
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds AudioService and AudioCacheService once per start, registers the three local receivers
   * and refreshes the control bar. The player binding uses a START intent with player type 0. Both
   * bindings use BIND_AUTO_CREATE, so the services are created if they are not running.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created only when null, so each is registered at most once between onStart and
    // onStop. This one listens for state, text, position, track and error broadcasts from the
    // service.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
      filter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
      filter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
      filter.addAction("com.obvavik.shelat.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio132625.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.obvavik.shelat.Audio132625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.obvavik.shelat.Audio132625.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.obvavik.shelat.Audio132625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.obvavik.shelat.Audio132625.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // playerConnection calls this again once the service connects.
    updateSeekBarAndLabels();
  }

  /**
   * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
   * expanding, the cache task is cancelled, both services are unbound and the receivers
   * unregistered. The cached title and seek bar views are dropped so they are looked up again, and
   * the refresh spinner is cleared.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Audio132625_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // unbindService is called only when a bind was made, because unbinding a connection that was
    // never bound throws IllegalArgumentException.
    if (serviceBound || bindRequested)
    {
      unbindService(playerConnection);
      unbindService(cacheConnection);
      cacheBound = false;
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    titleView = null;
    seekBar = null;

    hideRefreshMenu();
  }

  /**
   * A swatch of -1 means none, so the controls background is painted only with a real color; the
   * tints are recomputed either way.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor)
  {
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(titleColor);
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
   * Lowercases the category to form an event name; "Audio" gives "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Sets activeTint from the given title color or, for -1, from the toolbar theme's primary text
   * color. inactiveTint then comes from the theme's secondary text color based on activeTint, and
   * equals activeTint if the theme resolves to nothing. Play, pause, previous, next and the title
   * and time labels get the active tint; shuffle and repeat get the inactive tint until their
   * update methods run.
   */
  private void applyToolbarTheme(int titleColor)
  {
    // -1 means no color was given, so the toolbar theme's color is used
    if (titleColor == -1)
    {
      int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarStyle != 0)
      {
        titleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
        activeTint = titleColor;
      }
    }
    else
    {
      activeTint = titleColor;
    }

    inactiveTint = activeTint;
    int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarStyle != 0)
    {
      titleColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle), activeTint);
      inactiveTint = titleColor;
    }

    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null)
    {
      view.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null)
    {
      view.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(activeTint);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(activeTint);
    }
    view = (ImageView) findViewById(R.id.prev);
    if (view != null)
    {
      view.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (view != null)
    {
      view.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null)
    {
      view.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      view.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(activeTint);
    }
  }

  /**
   * Puts the refresh_progress layout in place of the refresh icon. If the menu is not built yet,
   * only the request is remembered.
   */
  private void showRefreshMenu()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      progressWhenReady = false;
    }
    else
    {
      // The menu is not ready yet; show the progress once it is
      progressWhenReady = true;
    }
  }

  /**
   * Restores the normal refresh icon and forgets any spinner request still waiting for the menu.
   */
  private void hideRefreshMenu()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }

    progressWhenReady = false;
  }

  /**
   * Delivers a fetch result. The task and pending item are cleared at once, and the view work is
   * posted to uiHandler, which removes the progress dialog, rebuilds the info fields and shows the
   * info dialog. A null or empty result keeps just the item title and hides the stream section.
   * Otherwise the song title follows after a blank line, and the stream section lists status,
   * listeners, peak and maximum listeners and bitrate, one per line. Artist, album and year are
   * always cleared, so their rows are hidden.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
  {
    infoTask = null;
    pendingItem = null;
    if (uiHandler != null)
    {
      uiHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);

          if (trackInfo == null || trackInfo == TrackInfo2.empty())
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            String nl = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            if (trackInfo.getSongTitle().length() > 0)
            {
              trackInfoTitle += nl + nl + trackInfo.getSongTitle();
            }

            // Any non-zero status counts as online.
            trackInfoShoutcast = getString((trackInfo.status != 0 ? R.string.metadata_status_online :
              R.string.metadata_status_offline)) + nl;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
              trackInfo.uniqueListeners) + nl;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * True for a non-null string that differs from lastBadHtml; while lastBadHtml is null, every
   * non-null uri counts as new.
   */
  private boolean hasNewHtml(String html)
  {
    return (html != null && !html.equals(lastBadHtml));
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Maps a RingtoneManager type to its label for toasts. Any other value throws
   * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
   */
  private String getTypeLabel(int ringtoneType)
  {
    int res = 0;

    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_RINGTONE:
      res = R.string.ringtone;
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      res = R.string.notification_sound;
      break;

    case RingtoneManager.TYPE_ALARM:
      res = R.string.alarm_sound;
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(res);
  }

  /**
   * Defaults to true: only PHONE_TYPE_NONE gives false, while a missing TelephonyManager or an
   * unlisted phone type keeps true.
   */
  private boolean hasTelephony()
  {
    boolean result = true;

    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null)
    {
      switch (manager.getPhoneType())
      {
      case TelephonyManager.PHONE_TYPE_NONE:
        result = false;
        break;

      case TelephonyManager.PHONE_TYPE_CDMA:
      case TelephonyManager.PHONE_TYPE_GSM:
      case TelephonyManager.PHONE_TYPE_SIP:
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * WRITE_SETTINGS needs a runtime check only from Android M on; below that this returns true.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  /**
   * Syncs the seek bar, time labels, title and play/pause buttons with the service. Only when the
   * service plays this playlist is the bar enabled, with max set to the duration and progress to
   * the position; a value of -1 shows "0:00". While playing, progressUpdater is scheduled one
   * second later. Otherwise everything is reset, the title becomes the no-track text, the blink
   * stops and the list is redrawn.
   */
  private void updateSeekBarAndLabels()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when no title view is cached yet or the
          // current text is the placeholder, so an error message already shown is kept.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();
          String positionText = "";
          if (position != -1)
          {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);

          int duration = audioService.getDuration();
          String durationText = "";
          if (duration != -1)
          {
            durationText = TimeFormatter.format(duration);
          }
          else
          {
            durationText = "0:00";
          }
          setTotalTimeText(durationText);

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A new listener is set on each call. Only user drags seek, and only while the service
        // plays this playlist, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar input, int progress, boolean fromUser)
          {
            if (fromUser)
            {
              if (audioService != null)
              {
                // Only seek the service when it plays this playlist
                if (isPlayingCurrentPlaylist())
                {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar input)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar input)
          {
          }
        });

        updatePlayButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));

        hideBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Play and pause share a slot. Pause is visible only when the caller says playing and the
   * service plays this playlist; play is visible in every other case.
   */
  private void updatePlayButtons(boolean playing)
  {
    boolean playFlag = (playing && isPlayingCurrentPlaylist());

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      if (playFlag)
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
      if (playFlag)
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
   * The UI treats the service as playing this list only when its playlist matches the local one by
   * Playlist.matches; false when either side is missing.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    boolean result = false;

    if (audioService != null && playlist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist.matches(servicePlaylist))
      {
        result = true;
      }
    }

    return result;
  }

  /**
   * Sets the local current index, then plays index through the service, but only if the adapter
   * has an item there and the service is connected. The cached title view is dropped so the next
   * title update looks it up again. If the connection was lost, the play intent is also used to
   * bind again; otherwise the controls are refreshed now.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null ? adapter.getItem(index) : null);
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
        startService(intent);
        titleView = null;
        if (!serviceBound)
        {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updateSeekBarAndLabels();
        }
      }
    }
  }

  /**
   * Runs when AudioService connects. It takes the service instance from the binder's reference and
   * refreshes the controls, starting the blink for a paused track of this playlist. It then
   * reconciles playlists and performs any auto-play; the shuffle and repeat icons are updated last
   * so they show the saved modes.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

      serviceBound = true;
      updateSeekBarAndLabels();
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        if (audioService.getState() == AudioService.PlaybackState.Paused)
        {
          if (blinker != null)
          {
            blinker.start();
          }
        }
      }

      if (playlist != null && audioService != null)
      {
        // A non-empty service playlist that matches ours replaces the local one, so both share the
        // current index and state, and the adapter switches to it. A service with no playlist or
        // an empty one is given the local playlist. A different non-empty playlist is left
        // playing.
        Playlist servicePlaylist = audioService.getPlaylist();

        // Adopt the service's playlist when it matches ours; give ours to a service without one
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.matches(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // Play the track asked for by the launch intent
        if (autoPlayTrack >= 0)
        {
          // The launch intent's track is played and cleared first; the generic flag plays track 0
          // only when no launch track was given.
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

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Only the bound flag changes; audioService keeps its last reference.
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * Gives newPlaylist to the service while keeping its place. If the service's playlist is neither
   * equal to the local one nor a match for newPlaylist, the service is left unchanged. Otherwise
   * the service's current index is reused when the item there is still the service's current item.
   * If not, that item is searched in newPlaylist, first as an item and then by uri. For example,
   * if the service is on index 3 but its current item sits at index 5 of newPlaylist, index 5
   * becomes current. The service's playback state is copied as well.
   */
  private void mergePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.matches(newPlaylist))
          {
            return;
          }

          // Carry the service's current track over to the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // When both lookups give -1, or the service has no current item, newPlaylist keeps its
          // own index, since -1 fails isValidIndex.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Asks the manager service to rebuild the playlist from the resource arrays, save it to the JSON
   * file afterwards and broadcast PLAYLIST_EXPANDED or an error status. An empty playlist with the
   * same id and current modes is registered with the manager first. The refresh spinner then runs
   * until a reply hides it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.obvavik.shelat.Audio132625.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio132625_PlaylistManager.class);

    // Set a playlist as current in the playlist manager
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio132625/playlist_86";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio132625_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio132625_track_files);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio132625_track_titles);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio132625_track_descriptions);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio132625_track_types);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio132625_playlist.json");
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshMenu();
  }

  /**
   * Creates the adapter on first use or swaps the playlist into it, then scrolls to the saved
   * position. Pending auto-play runs only when the service is stopped, or paused on a different
   * playlist, so playback in progress is not interrupted. Once a service exists, the launch track
   * and the generic flag are cleared either way.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio132625);
      recyclerView.setAdapter(adapter);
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

    if (playlist != null && audioService != null)
    {
      // Handle auto-play requests from the launch intent
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
        {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
        {
          playTrack(0);
        }
      }

      autoPlayPending = false;
    }
  }

  /**
   * Named preference file for the saved shuffle and repeat modes; the list position and player
   * state use the activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Saved mode first, then the playlist's, then the service's, then OFF. loadSavedRepeatMode
   * defaults to OFF, so whenever a preferences object exists the saved value wins.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = loadSavedRepeatMode();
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
   * ONE_TRACK uses the repeat-one icon, while OFF and ALL_TRACKS share the plain repeat icon. OFF
   * gets the inactive tint and both repeating modes the active tint, applied as the final color
   * filter.
   */
  private void updateRepeatIcon(RepeatMode mode)
  {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      int tint = inactiveTint;

      switch (mode)
      {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        tint = inactiveTint;
        break;

      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        tint = activeTint;
        break;

      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        tint = activeTint;
        break;

      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        return;
      }

      indicator.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and the local playlist, updates the icon and stores the name
   * with commit, which writes synchronously. A toast appears only for a non-empty message, so menu
   * selections pass null and stay silent.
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

    updateRepeatIcon(mode);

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
   * Same order of sources as getRepeatMode, ending with SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

  /**
   * SHUFFLE changes only the tint, to active, and keeps the drawable already set; the other modes
   * reset the shuffle icon and use the inactive tint.
   */
  private void updateShuffleIcon(ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null)
    {
      int icon = R.drawable.ic_shuffle_black_24dp;
      int tint = inactiveTint;

      switch (mode)
      {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(icon));
        tint = inactiveTint;
        break;

      case SHUFFLE:
        tint = activeTint;
        break;

      default:
        indicator.setImageDrawable(getResources().getDrawable(icon));
        tint = inactiveTint;
        break;
      }

      indicator.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Switching to shuffle reshuffles the local list, and also the service's list unless hasSameOrder
   * reports it as ours, so one list is not shuffled twice. With no local playlist, the service
   * list is always reshuffled. The mode is stored with commit, which writes synchronously.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    // Set the local playlist's mode so we don't have to wait for
    // the service to receive the new playlist

    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
        {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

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
   * The stored string is turned back with valueOf, so it must be a ShuffleMode constant name; an
   * unknown name throws IllegalArgumentException. A missing key gives SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode()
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
   * Same as loadSavedShuffleMode for RepeatMode, with OFF for a missing key.
   */
  private Playlist.RepeatMode loadSavedRepeatMode()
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
   * Scrolls to the row saved by savePlaybackState, or to 0 if none was saved.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first completely visible row, or 0 when no row is fully visible or the list is
   * empty. The playlist's player state and current index are stored with it, in the activity's
   * private preferences.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION)
      {
        firstVisible = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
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
   * The playlist is passed to the manager through its static current-playlist slot, which is set
   * before the SAVE intent starts the service.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.obvavik.shelat.Audio132625.PlaylistManager.action.SAVE", null, this,
      Audio132625_PlaylistManager.class);
    intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio132625_playlist.json");
    Audio132625_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * One Toast is reused, so quick toggles replace the visible text instead of queueing several
   * toasts.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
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

  /**
   * statusText is updated even if the view is missing, so later checks and the instance state
   * still see the latest text.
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
   * Takes the cache service from the binder, then calls switchToCache and requestMergeAndDelete in
   * that order. A disconnect clears the bound flag and the cache loader.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

      cacheBound = true;
      audioCacheService.switchToCache("audio_cache.dat");
      audioCacheService.requestMergeAndDelete("Audio132625_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheLoader = null;
    }
  };

  /**
   * Stops the blink and leaves the time label visible, since the blinker may have stopped on an
   * invisible frame.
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
   * Each run flips the current-time label between visible and invisible; it is started when
   * playback is paused and stopped by hideBlink.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * In progress handler to update the progress bar and time displays.
   */
  private Runnable progressUpdater = new Runnable()
  {
    // Posts itself again after one second only while the service reports playing, so the loop ends
    // on its own after pause or stop. It does nothing while the seek bar is not cached.
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();

          if (position != -1)
          {
            seekBar.setProgress(position);
            String positionText = TimeFormatter.format(position);
            setCurrentTimeText(positionText);
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Looks up the label on first use; later calls reuse the cached view.
   */
  private void setCurrentTimeText(String value)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(value);
    }
  }

  private void setTotalTimeText(String value)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(value);
    }
  }

  /**
   * Mirrors AudioService broadcasts in the control bar. Every action is ignored unless the service
   * plays this playlist.
   */
  public class AudioServiceReceiver
      extends
        BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist())
      {
        return;
      }

      if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
        intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);

        // The state extra must be a PlaybackState constant name, because valueOf throws for any
        // other value.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state)
        {
        // Stopped resets the position and buttons and clears a real title to empty text; a title
        // that is already the placeholder is kept.
        case Stopped:
        {
          if (seekBar == null)
          {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }

          if (seekBar != null)
          {
            seekBar.setProgress(0);
          }

          setCurrentTimeText("0:00");
          updatePlayButtons(false);
          hideBlink();
          if (statusText == null || statusText.equals(getString(R.string.no_track)))
          {
          }
          else
          {
            setTrackTitle("");
          }
          break;
        }

        // Preparing already shows the pause button and the new title, with the position reset to
        // 0:00.
        case Preparing:
        {
          if (audioService != null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayButtons(true);
          hideBlink();
          if (seekBar != null)
          {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        }

        case Playing:
        {
          updateSeekBarAndLabels();
          updatePlayButtons(true);
          hideBlink();
          break;
        }

        // Paused swaps back to the play button and starts the time-label blink.
        case Paused:
        {
          updatePlayButtons(false);
          if (blinker != null)
          {
            blinker.start();
          }
          break;
        }
        }

        // Every state change redraws the list so the row indicators follow it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }

      else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates apply only once the seek bar has been looked up.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }

      else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Empty text becomes the placeholder. Non-empty text that arrives while the service is
        // stopped blanks a real title but leaves the placeholder alone.
        String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0)
        {
          text = getString(R.string.no_track);
        }
        else
        {
          if (audioService != null)
          {
            if (audioService.getState() == AudioService.PlaybackState.Stopped)
            {
              if (statusText == null || statusText.equals(getString(R.string.no_track)))
              {
              }
              else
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
      }

      else if ("com.obvavik.shelat.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
      extends
        BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Handles results from the playlist manager service: loaded and expanded playlists replace the
   * local one, a failed load starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver
      extends
        BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.obvavik.shelat.Audio132625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // needsRefresh is decided before the local playlist is replaced, so it compares the
        // service's list with the previous local one.
        boolean needsRefresh = false;

        // Hand the loaded playlist to the service only if the service has none or is playing ours
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
        {
          needsRefresh = true;
        }

        // The modes are read before the swap and forced onto the loaded playlist, so the saved
        // preferences override those stored in the file.
        RepeatMode originalRepeatMode = getRepeatMode();
        ShuffleMode originalShuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio132625_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = originalRepeatMode;
          playlist.shuffleMode = originalShuffleMode;

          mergePlaylist(playlist);
          refreshAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // The loaded playlist is written back through the manager right after it is merged.
          savePlaylist();

          if (needsRefresh)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBarAndLabels();

          if (audioService != null && isPlayingCurrentPlaylist())
          {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
              if (blinker != null)
              {
                blinker.start();
              }
            }
          }
        }
      }

      else if ("com.obvavik.shelat.Audio132625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved file could be loaded, so the playlist is built by expansion instead.
        Audio132625.this.expandPlaylist();
      }

      else if ("com.obvavik.shelat.Audio132625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Hand the expanded playlist to the service only if the service has none or is playing ours
        boolean needsRefresh = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
        {
          needsRefresh = true;
        }

        RepeatMode originalRepeatMode = getRepeatMode();
        ShuffleMode originalShuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio132625_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = originalRepeatMode;
          playlist.shuffleMode = originalShuffleMode;

          mergePlaylist(playlist);
          refreshAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (needsRefresh)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The spinner is hidden whether or not the manager had a playlist to deliver.
        hideRefreshMenu();
      }

      else if ("com.obvavik.shelat.Audio132625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }

      else if ("com.obvavik.shelat.Audio132625.PlaylistManager.broadcast.ERROR".equals(action))
      {
        final String statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // valueOf requires the extra to be a PlaylistStatus constant name. Only ERROR_EXPANDING
          // changes the UI, by stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
          case ERROR_EXPANDING:
            hideRefreshMenu();
            break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver
      extends
        BroadcastReceiver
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
   * Background pass that reconciles each track's cache entry with files on disk and with playback.
   * The activity field must be set before execute, since doInBackground reads the playlist and
   * services through it. The loop stops early when cancelled, and the result tells onPostExecute
   * whether to redraw the list.
   */
  final class SyncCacheTask extends AsyncTask
  {
    Audio132625 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean needsAdapterRefresh = false;

      if (activity.playlist != null && activity.audioCacheService != null)
      {
        // Network state is read once for the whole pass.
        boolean hasWifi = NetworkState.isWifi();
        boolean isOnline = NetworkState.isOnline();

        if (activity.audioService != null)
        {
          boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
          // isCurrentItem is only acted on together with isCurrentList, so while the service plays
          // another list no track is treated as current.
          AudioItem serviceItem = AudioItem.empty();
          if (isCurrentList)
          {
            serviceItem = activity.audioService.getCurrentItem();
          }

          int size = activity.playlist.size();
          for (int i = 0; i < size; i++)
          {
            if (isCancelled())
            {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameTrack(serviceItem);

              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                // Files are checked only on Wi-Fi; off Wi-Fi, or when the file is missing, a
                // pinned entry is marked not downloaded.
                if (cacheItem.pinned)
                {
                  boolean hasFile = false;

                  if (hasWifi)
                  {
                    if (activity.audioCacheService != null)
                    {
                      if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                      {
                        String fullPath = activity.audioCacheService.getPath(cacheItem.fileName);
                        if ((new File(fullPath)).exists())
                        {
                          hasFile = true;
                        }
                      }
                    }
                  }

                  if (!hasFile)
                  {
                    activity.audioCacheService.setDownloaded(uri, false);
                    needsAdapterRefresh = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // An unpinned DOWNLOADED entry is confirmed if its file exists and reset to NONE
                  // otherwise; the list is redrawn in both cases.
                  boolean hasFile = false;

                  if (hasWifi)
                  {
                    if (activity.audioCacheService != null)
                    {
                      if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                      {
                        String fullPath = activity.audioCacheService.getPath(cacheItem.fileName);
                        if ((new File(fullPath)).exists())
                        {
                          hasFile = true;
                        }
                      }
                    }
                  }

                  if (hasFile)
                  {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  needsAdapterRefresh = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading only when online, and only for downloadable
                // tracks that are not live streams.
                if (isOnline && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    activity.audioCacheService.download(item.uri);
                  }
                }

                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                {
                  // A PLAYING or STREAMING entry that is not the service's current track is set to
                  // STOPPED.
                  if (!isCurrentList || !isCurrentItem)
                  {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                    needsAdapterRefresh = true;
                  }
                }
              }

              // The current track's entry follows the service: STREAMING or PLAYING while playing,
              // PAUSED when paused, unchanged when stopped.
              if (isCurrentList && isCurrentItem)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                    needsAdapterRefresh = true;
                  }
                  else
                  {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                    needsAdapterRefresh = true;
                  }
                }
                else
                {
                  if (activity.audioService.isPaused())
                  {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                    needsAdapterRefresh = true;
                  }
                }
              }
            }
          }
        }

        else
        {
          // No service bound: only the cached files are checked
          int size = activity.playlist.size();
          for (int i = 0; i < size; i++)
          {
            if (isCancelled())
            {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                if (cacheItem.pinned)
                {
                  boolean hasFile = false;

                  if (hasWifi)
                  {
                    if (activity.audioCacheService != null)
                    {
                      if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                      {
                        String fullPath = activity.audioCacheService.getPath(cacheItem.fileName);
                        if ((new File(fullPath)).exists())
                        {
                          hasFile = true;
                        }
                      }
                    }
                  }

                  if (!hasFile)
                  {
                    activity.audioCacheService.setDownloaded(uri, false);
                    needsAdapterRefresh = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean hasFile = false;

                  if (hasWifi)
                  {
                    if (activity.audioCacheService != null)
                    {
                      if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                      {
                        String fullPath = activity.audioCacheService.getPath(cacheItem.fileName);
                        if ((new File(fullPath)).exists())
                        {
                          hasFile = true;
                        }
                      }
                    }
                  }

                  if (hasFile)
                  {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }

                  needsAdapterRefresh = true;
                }
              }
            }
          }
        }
      }

      else if (activity.playlist != null)
      {
        // With no cache service bound nothing is checked, and the result stays false.
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return needsAdapterRefresh;
    }

    /**
     * Redraws the list only when something changed and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean needsSync = (Boolean) result;

      if (!isCancelled() && needsSync)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
