/*
 * Shows a playlist of audio tracks in a RecyclerView and sends play, pause, stop, seek, skip,
 * shuffle and repeat commands to a bound AudioService as startService intents. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * releases them again, so the service fields and broadcasts are live only between those two calls.
 * A playlist that Playlist.isExpandable reports as expandable is loaded or expanded by
 * Audio154024_PlaylistManager. The manager returns it through its static loaded-playlist field and
 * a broadcast, and PlaylistManagerReceiver then merges it with the service's playlist.
 * Long-pressing a row opens a context menu whose group ids choose track info, setting a ringtone,
 * notification or alarm sound once permissions allow, sharing, caching or per-track playback.
 * Repeat and shuffle choices are kept in SharedPreferences, while track-info text and pending
 * permission requests survive recreation in the saved-state bundle.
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

import com.obvavik.shelat.Playlist.RepeatMode;
import com.obvavik.shelat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and row-context-menu listener, so the playback bar
 * buttons, PlaylistAdapter row taps and long-presses all arrive at methods of this class.
 * refreshAdapter passes this instance to PlaylistAdapter for both adapter listener roles.
 */
public class Audio154024 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Obtained in onCreate. The three receivers are registered on it in onStart and removed in
     * onStop, so service and manager broadcasts reach this activity only while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again by refreshPlaybackUi and nulled in onStop. progressUpdater and the
     * POSITION_CHANGED branch check it for null before writing progress.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. onStop and playTrack set it to null so setTrackTitle looks it up again,
     * and refreshPlaybackUi treats a null value as permission to replace the title with the
     * service's now-playing text.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set by playbackConnection once binding completes and nulled in onDestroy. Most callers check
     * for null because button taps and broadcasts can arrive before the bind finishes.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Playlist shown in the list. For a non-expandable playlist onCreate builds it from resource
     * arrays. Otherwise PlaylistManagerReceiver replaces it, and playbackConnection may swap in
     * the service's own matching copy so both sides share one object.
     */
    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * Set by showRefreshItem when no refresh menu item exists yet, so onCreateOptionsMenu starts
     * the spinner once the item is inflated. Saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists. onCreateOptionsMenu removes the refresh item when it is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * Tint for the playback buttons, title and times. applyThemeColor replaces it, and
     * inactiveColor is derived from it for the shuffle and repeat indicators in their off state.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Holds -1 until onCreate reads the real id. The id feeds the fallback share text built from
     * the app name.
     */
    int appNameResId = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Feature switches checked when the context and options menus are built and when a menu choice
     * is handled. Every one of them starts out true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Pending sound type, 1 ringtone, 2 notification or 3 alarm, or -1 when no request waits for a
     * permission answer. permissionRequestExtra holds the row index. Both are saved in the
     * instance state so an answer that arrives after recreation still knows which track to set.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestExtra = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Flipped by the blink runnable on each run. The next run shows the time view when this is
     * true and hides it when it is false.
     */
    private boolean timeViewVisible = false;
    /**
     * Created once by showToast and reused, so rapid mode toggles update a single toast.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText and reapplied in onCreate, and
     * it is compared with the no-track string to decide whether a real title is showing.
     */
    private String statusText;
    private int displayRotation = -1;
    /**
     * True when Playlist.isExpandable says the track resources must be expanded by the playlist
     * manager. In that case the playlist is loaded from or saved to Audio154024_playlist.json
     * instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog has data to show. showTrackInfo sets it, the dialog's OK
     * and cancel handlers clear it, and it is saved as ShowingTrackInfo.
     */
    boolean trackInfoReady;
    /**
     * URI compared by isNewStatus and restored from the LastBad7Html key. A live stream whose URI
     * equals it is not queried again. Being volatile, a write on any thread is visible to the main
     * thread.
     */
    volatile String failedDownloadUrl;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Background fetch started by onPrepareDialog. It is cancelled by the progress dialog's cancel
     * listener and in onDestroy, and cleared when showTrackInfo receives a result.
     */
    TrackInfoTask currentTask;
    /**
     * Item whose info is wanted or being fetched. A non-null value is saved as GettingTrackInfo,
     * and onPrepareDialog for the fetching dialog reads it to start a task.
     */
    AudioItem pendingItem;
    /**
     * Texts for the info dialog. showTrackInfo fills them, onSaveInstanceState stores them, and
     * onPrepareDialog copies them into the views.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Row index from the AutoPlayTrack extra of a fresh launch, or -1. It is used once, by
     * refreshAdapter or playbackConnection, whichever first finds both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean configRetained;
    private static boolean logEnabled = true;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask loadTask;
    /**
     * serviceBinding is set when bindService is called and serviceBound once playbackConnection
     * connects. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private int toolbarColor;
    
    /**
     * Flashes the current-time view while playback is paused. The runnable below flips that view's
     * visibility on each run, and resetBlink stops it and leaves the view visible.
     */
    private Blinker blinkHelper = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Nothing happens until setCurrentTimeText has looked up and cached the view.
            if (currentTimeView != null)
            {
                if (timeViewVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flip comes after the visibility change, so successive runs alternate
                // visible, invisible, visible.
                timeViewVisible = !timeViewVisible;
            }
        }
    });
    
    /**
     * Delivers a finished track-info fetch. An empty TrackInfo2 means there is no live data. Task
     * state is cleared at once, while the dialog work is posted to handler so it runs on the main
     * thread whichever thread calls this; onPrepareDialog also calls it directly for a stream that
     * needs no query.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Cleared before posting, so a cancel or a recreation in between sees no running fetch and
        // saves no pendingItem.
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // When handler is null nothing is shown, although the task fields above were already
            // cleared.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remove the "Getting Track Info" progress dialog.
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    
                    // Stays empty when no live data arrived, which makes onPrepareDialog hide the
                    // stream-status row.
                    String shoutcastString = "";
                    
                    // Use the song from the stream metadata as part of the track title.
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        // Example: item title Radio with song Tune gives Radio, two line
                        // separators, then Tune, so the song sits on its own line after a blank
                        // one.
                        final String newline = System.getProperty("line.separator");
                        
                        if (info.getSongTitle().length() > 0)
                        {
                            trackTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }

                        // Populate the stream status metadata.
                        shoutcastString = ((info.status != 0) ?
                                           getString(R.string.metadata_status_online) :
                                           getString(R.string.metadata_status_offline)) + newline +
                                          
                                          getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                          getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                          getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                          getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        // Couldn't get live metadata, just use the track's title.
                        trackTitle = item.title;
                    }
                    
                    // Artist, album and year are blanked for this path, so onPrepareDialog hides
                    // those three rows and only title, stream status and description can show.
                    trackShoutcast = shoutcastString;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    // Display all of the info.
                    trackInfoReady = true;
                    // showDialog reuses the managed dialog created by onCreateDialog and runs
                    // onPrepareDialog, which copies the fields set above into its views.
                    showDialog(DIALOG_TRACK_INFO);
                    
                    isNewStatus(item.uri);
                }
            });
        }
    }
    
    /**
     * Builds the "listening to" share text for one item. Example: title "Intro", album "Live",
     * artist "Band" and no year gives "Intro (Live, Band)". A space and the URI follow when
     * hasUrl() is true. Without a title only the URI is used, with no parentheses. A null
     * item fills the format with an empty label.
     */
    private String describeTrack(final AudioItem item)
    {
        String truncatedLabel = "";
        
        if (item != null)
        {
            truncatedLabel = item.title;
            
            // With no title the URI alone is used, and album, artist and year are ignored even
            // when present.
            if ((truncatedLabel == null) || (truncatedLabel.length() <= 0))
            {
                if ((item.uri != null) && (item.uri.length() > 0))
                {
                    truncatedLabel = item.uri;
                }
                else
                {
                    truncatedLabel = "";
                }
            }
            else
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                
                // Fields join with comma and space in album, artist, year order, skipping empty
                // ones. Example: only artist Band and year 1999 give Title (Band, 1999).
                if (hasAlbum || hasArtist || hasYear)
                {
                    truncatedLabel += " (";
                    
                    if (hasAlbum)
                    {
                        truncatedLabel += album;
                        
                        if (hasArtist)
                        {
                            truncatedLabel += (", " + artist);
                        }
                        
                        if (hasYear)
                        {
                            truncatedLabel += (", " + year);
                        }
                    }
                    else if (hasArtist)
                    {
                        truncatedLabel += artist;
                        
                        if (hasYear)
                        {
                            truncatedLabel += (", " + year);
                        }
                    }
                    else if (hasYear)
                    {
                        truncatedLabel += year;
                    }
                    truncatedLabel += ")";
                }
                
                // hasUrl is checked only on the titled path. An untitled item already used its URI
                // as the label.
                if (item.hasUrl())
                {
                    if (truncatedLabel.length() > 0)
                    {
                        truncatedLabel += " ";
                    }
                    
                    truncatedLabel += item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, truncatedLabel);
    }
    
    /**
     * type is the context-menu group: 1 ringtone, 2 notification, 3 alarm. With the storage write
     * permission it sends the set-sound request at once. Without it, the type and row are recorded
     * and the permission is requested with type as the request code, so onRequestPermissionsResult
     * can map the answer back.
     */
    private void setSoundForType(int type, int trackNumber)
    {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        
        // Stored before branching so the dialog callbacks and onRequestPermissionsResult can read
        // them. Each path resets them to -1 when it finishes or the user declines.
        permissionRequestCode = type;
        permissionRequestExtra = trackNumber;
        
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, the user confirms first. OK requests the
            // permission, while Cancel, any other button or dismissing the dialog drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The stored type is used as the request code, so
                                                  // the answer lands in the matching case of
                                                  // onRequestPermissionsResult.
                                                  ActivityCompat.requestPermissions(Audio154024.this,
                                                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                    permissionRequestCode);
                                                  break;
                                              
                                              default:
                                                  permissionRequestCode = -1;
                                                  permissionRequestExtra = -1;
                                                  break;
                                              
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  permissionRequestCode = -1;
                                                  permissionRequestExtra = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          permissionRequestCode = -1;
                                          permissionRequestExtra = -1;
                                      }
                                  }
                );
            }
            else
            {
                // No rationale is needed, so the request goes straight out with type as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[] { permission }, type);
            }
        }
        else
        {
            // Permission is already held. Types other than 1 to 3 send nothing, but the pending
            // request is still cleared below.
            switch (type)
            {
                case 1:
                    sendSetSoundIntent(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case 2:
                    sendSetSoundIntent(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                
                case 3:
                    sendSetSoundIntent(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                
                default:
                    break;
            }
            
            permissionRequestCode = -1;
            permissionRequestExtra = -1;
        }
    }
    
    /**
     * Changing system sounds also needs the write-settings grant, which the user gives on a system
     * settings screen rather than in a runtime dialog. After confirmation that screen opens for
     * REQUEST_MANAGE_WRITE_SETTINGS, and onActivityResult resumes the request with the stored type
     * and row.
     */
    private void requestSettingsPermission(int type, int trackNumber)
    {
        permissionRequestCode = type;
        permissionRequestExtra = trackNumber;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          permissionRequestCode = -1;
                                          permissionRequestExtra = -1;
                                          break;
                                      
                                      case DialogInterface.BUTTON_POSITIVE:
                                      {
                                          final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package URI opens the settings page for this
                                          // application's own package.
                                          intent.setData(Uri.parse("package:com.obvavik.shelat"));
                                          startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                          break;
                                      }
                                      
                                      default:
                                          permissionRequestCode = -1;
                                          permissionRequestExtra = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  permissionRequestCode = -1;
                                  permissionRequestExtra = -1;
                              }
                          }
        );
    }
    
    /**
     * One listener serves both buttons, so callers tell them apart by the which argument. Back or
     * an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Only the write-settings screen is handled. If the grant now holds and a request is pending,
     * setSoundForType continues it and may ask for storage permission next; otherwise the pending
     * request is dropped. Every result still goes to the base class.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both values must be set. A -1 in either means the request was cancelled or never
                // recorded.
                if ((permissionRequestCode != -1) && (permissionRequestExtra != -1))
                {
                    setSoundForType(permissionRequestCode, permissionRequestExtra);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestExtra = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Row tap from PlaylistAdapter. A negative position is ignored; any other starts that row
     * through playTrack and logs a Play analytics event.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if (position < 0)
        {
            return;
        }
        
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio154024");
    }
    
    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row position, which onContextItemSelected reads back: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            final AudioItem soundItem = playlist.getItem(position);
            
            if (soundItem != null)
            {
                menu.setHeaderTitle(soundItem.title);
                // Track info needs an item, so it is offered only when one exists. Without one,
                // only the generic title is set.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also needs hasTelephony, so devices reporting no phone type never
            // see it.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Returns audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Handles the playback bar by view id. Commands reach AudioService as intents through
     * startService; for Play, the playlist and start position are set on the bound service first.
     */
    @Override
    public void onClick(final View v)
    {
        if (v == null)
        {
            return;
        }
        
        final int viewId = v.getId();
        
        // play, pause, prev, next...
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given this playlist and told to play its current index from
                // position 0, so Play after another playlist was active starts this one.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                
                if (playlist != null)
                {
                    // With no playlist the request asks for index 0.
                    index = playlist.getCurrentIndex();
                }
                
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
                intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                startService(intent);
                
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio154024");
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service is on this playlist it changes track itself. Otherwise only the
            // local selection moves and the list redraws, with no playback started.
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio154024.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the selection moves with AdvanceReason.MANUAL.
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio154024.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            RepeatMode currentRepeat;
            
            currentRepeat = getRepeatMode();
            
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing the matching
            // toast.
            switch (currentRepeat)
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
                
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, taking the row from the item id. An id of -1
     * or an unknown group goes to the base class. Every handled group returns true, even when it
     * did nothing, for example with no playlist.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int position = item.getItemId();
        
        if (position != -1)
        {
            int group;
            
            group = item.getGroupId();
            
            // Track info only stores the item and shows the progress dialog. onPrepareDialog for
            // that dialog starts the actual fetch.
            if (group == 6)
            {
                if (playlist != null)
                {
                    final AudioItem soundItem;
                    
                    soundItem = playlist.getItem(position);
                    
                    if (soundItem != null)
                    {
                        pendingItem = soundItem;
                        showDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }
            }
            else
            {
                switch (group)
                {
                    case 1:
                        // Each sound type checks the write-settings grant first. With it,
                        // setSoundForType checks storage permission next; without it, the settings
                        // screen is requested first, so up to two prompts can come before the
                        // change.
                        if (ringtoneEnabled)
                        {
                            if (canWriteSettings())
                            {
                                setSoundForType(1, position);
                            }
                            else
                            {
                                requestSettingsPermission(1, position);
                            }
                        }
                        break;
                    
                    case 2:
                        if (notificationEnabled)
                        {
                            if (canWriteSettings())
                            {
                                setSoundForType(2, position);
                            }
                            else
                            {
                                requestSettingsPermission(2, position);
                            }
                        }
                        break;
                    
                    case 3:
                        if (alarmEnabled)
                        {
                            if (canWriteSettings())
                            {
                                setSoundForType(3, position);
                            }
                            else
                            {
                                requestSettingsPermission(3, position);
                            }
                        }
                        break;
                    
                    case 4:
                        if (shareEnabled)
                        {
                            Intent intent = null;
                            
                            if (playlist != null)
                            {
                                final AudioItem soundItem;
                                
                                soundItem = playlist.getItem(position);
                                
                                if (soundItem != null)
                                {
                                    // Same text as the options-menu share for a playlist row,
                                    // ending with the URI when the item has one.
                                    String txt = describeTrack(soundItem);
                                    
                                    // Falls back to the app name when the description came out
                                    // empty.
                                    if (txt.length() == 0)
                                    {
                                        txt = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                    }
                                    
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, txt);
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
                            
                            if (intent != null)
                            {
                                startActivity(intent);
                            }
                        }
                        break;
                    
                    // Download a remote track and play it once it is cached.
                    case 11:
                    {
                        if (playlist != null)
                        {
                            final AudioItem soundItem;
                            
                            soundItem = playlist.getItem(position);
                            
                            // Only remote, non-live items are cached. Other items fall through
                            // with no action and no message.
                            if ((soundItem != null) && soundItem.isRemote() && !soundItem.type.isLiveStream())
                            {
                                // A fresh request code keeps this PendingIntent distinct from
                                // earlier ones, so a pending intent for another track is not
                                // reused with its old extras.
                                final int requestId = IdGenerator.next();
                                final String trackTitle = soundItem.title;
                                // The play intent carries the row index, player type 0, the
                                // playlist id, the manager's action prefix, the title when
                                // non-empty and a PendingIntent for loading
                                // Audio154024_playlist.json. It is then wrapped as a PendingIntent
                                // for the cache service to fire.
                                final Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
                                
                                playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                                
                                if (playlist != null)
                                {
                                    playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
                                }
                                
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio154024_PlaylistManager.getActionPrefix());
                                
                                if ((trackTitle != null) && !trackTitle.isEmpty())
                                {
                                    playIntent.putExtra("com.obvavik.shelat.extra.TITLE", trackTitle);
                                }
                                
                                final Intent loadIntent = Audio154024_PlaylistManager.createLoadIntent(this, "Audio154024_playlist.json");
                                playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                
                                final PendingIntent result = PendingIntent.getService(this, requestId, playIntent, 0);
                                
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
                                // starts the service on the application context.
                                if (result != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(soundItem.uri, false, true, result);
                                    }
                                    else
                                    {
                                        final Intent cacheIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        
                                        cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", soundItem.uri);
                                        cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", result);
                                        
                                        startService(cacheIntent);
                                    }
                                    
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio154024");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        
                        break;
                    }
                    
                    // Download a remote track into the cache.
                    case 12:
                    {
                        if (playlist != null)
                        {
                            final AudioItem soundItem;
                            
                            soundItem = playlist.getItem(position);
                            
                            // Same remote, non-live check as download-and-play, but nothing plays
                            // afterwards and AUTOPLAY is false on the intent path.
                            if ((soundItem != null) && soundItem.isRemote() && !soundItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(soundItem.uri);
                                }
                                else
                                {
                                    final Intent cacheIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    
                                    cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", soundItem.uri);
                                    cacheIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    }
                    
                    // Cancel download.
                    case 13:
                    {
                        // Cancelling needs the bound service. Without a binding the choice is
                        // silently ignored.
                        if ((playlist != null) && (audioCacheService != null))
                        {
                            final AudioItem soundItem;
                            
                            soundItem = playlist.getItem(position);
                            
                            if (soundItem != null)
                            {
                                audioCacheService.cancelDownload(soundItem.uri);
                            }
                        }
                        break;
                    }
                    
                    // Groups 14 and 15 both start the row's track and log a Play event.
                    case 14:
                    case 15:
                    {
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio154024");
                        break;
                    }
                    
                    case 16:
                    {
                        if ((audioService != null) && (playlist != null))
                        {
                            final boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                            
                            // Pause applies only when the service holds this playlist and the
                            // chosen row is its current track. setAutoResume(false) is set
                            // before the action is sent.
                            if (isPlayingPlaylist && playlist.isCurrentIndex(position))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    }
                    
                    // Same guard as pause: stop is sent only when this row is the service's
                    // current track in this playlist. Auto-resume is turned off first.
                    case 17:
                    {
                        if ((audioService != null) && (playlist != null))
                        {
                            final boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                            
                            if (isPlayingPlaylist && playlist.isCurrentIndex(position))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    }
                    
                    // Restart the track from the beginning.
                    case 18:
                    {
                        // The row's saved progress in the cache service is reset to 0, and if it
                        // is the service's current track the service also seeks to 0. The list
                        // redraws only when something changed, so with neither a current track nor
                        // a bound cache service nothing happens.
                        if ((audioService != null) && (playlist != null))
                        {
                            final boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                            boolean refreshNeeded = false;
                            
                            if (isPlayingPlaylist && playlist.isCurrentIndex(position))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                
                                refreshNeeded = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                refreshNeeded = true;
                            }
                            
                            if (refreshNeeded)
                            {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    
                    // Delete the cached file.
                    case 19:
                        if (playlist != null)
                        {
                            final AudioItem soundItem;
                            
                            soundItem = playlist.getItem(position);
                            
                            if (soundItem != null)
                            {
                                // Without a binding a DELETE intent starts the cache service; with
                                // one the file is deleted directly.
                                if (audioCacheService == null)
                                {
                                    final Intent cacheIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    
                                    cacheIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", soundItem.uri);
                                    startService(cacheIntent);
                                }
                                else
                                {
                                    audioCacheService.deleteDownload(soundItem.uri);
                                }
                            }
                        }
                        break;
                    
                    default:
                        // A valid row with an unrecognised group is left to the base class.
                        return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Inflates the controls and wires their listeners, reads saved state, then chooses how the
     * playlist arrives. Expandable playlists come later from the manager through
     * PlaylistManagerReceiver; others are built at once from resource arrays. Saved state is read
     * first because restored track info changes the cache age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent;
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio154024_activity_title);
        
        // The control bar stub is inflated in place. NO_ID keeps the inflated layout's own root id
        // instead of assigning one.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Play and pause are kept in fields because updatePlayButtons toggles their visibility.
        // The other buttons only need this activity as click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton imageButton;
        
        imageButton = (ImageButton)findViewById(R.id.prev);
        
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        
        imageButton = (ImageButton)findViewById(R.id.next);
        
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field so saveListPosition and restoreListPosition can
        // read and set the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // -1 marks appNameResId as not read yet.
        if (appNameResId == -1)
        {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        
        // Becomes true when the restored state shows track info or an unfinished fetch. It then
        // sets the maximum cache age below to 0.
        boolean needStatusCheck = false;
        
        // Get saved state if it exists.
        if (savedInstanceState != null)
        {
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            permissionRequestExtra = savedInstanceState.getInt("PermissionRequestExtra", -1);
            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            needStatusCheck = trackInfoReady;
            failedDownloadUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem is what onPrepareDialog for the fetching dialog reads to
            // start a new task.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            
            if (pendingItem != null)
            {
                needStatusCheck = true;
            }
            
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // Reapplies the last title before the service binds. refreshPlaybackUi keeps it unless
            // it is the no-track text.
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Get some values from our intent to customize the activity.
        intent = getIntent();
        
        if (intent != null)
        {
            // The auto-play request is honoured only on a fresh launch, so recreation after
            // rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        
        // Always false here, so refreshAdapter and playbackConnection auto-play only through
        // autoPlayTrack.
        autoPlayFirst = false;
        
        // While the manager is still loading, no new request is sent because its broadcast will
        // deliver the playlist. The refresh flag is recomputed only on a fresh start, since
        // restored state carries it, and the spinner shows only for an expansion in progress.
        if (Audio154024_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio154024_track_types, R.array.Audio154024_track_files);
            }
            
            if (Audio154024_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio154024_track_types, R.array.Audio154024_track_files);
            
            if (playlistExpandable)
            {
                // A cached playlist up to a day old is fine unless track info is being restored.
                final long maxAge = (!trackInfoReady && !needStatusCheck) ? DateUtils.DAY_IN_MILLIS : 0L;
                
                needRefreshAction = true;
                // Asks the manager for the saved file. A PLAYLIST_NOT_LOADED answer makes
                // PlaylistManagerReceiver expand the resources instead.
                loadPlaylist(maxAge);
            }
            else
            {
                // Not expandable: the playlist is built from the four resource arrays now, with
                // the stored shuffle and repeat modes and the same id that expandPlaylist uses.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio154024/playlist_100";
                
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio154024_track_files, R.array.Audio154024_track_titles, R.array.Audio154024_track_descriptions, R.array.Audio154024_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Load the ad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the screen orientation.
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // -1 makes applyThemeColor take the tint from the toolbar theme.
        applyThemeColor(-1);
    }
    
    /**
     * Creates the two managed dialogs once per id. onPrepareDialog fills or starts them on each
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(final DialogInterface dialog, final int whichButton)
                                                        {
                                                            // Closing clears trackInfoReady, so the dialog is
                                                            // not recorded as open in the saved state.
                                                            trackInfoReady = false;
                                                        }
                                                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                                                         {
                                                             @Override
                                                             public void onCancel(final DialogInterface dialog)
                                                             {
                                                                 trackInfoReady = false;
                                                             }
                                                         }).create();
                break;
            }
            
            case DIALOG_FETCHING_TRACK_INFO:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                
                // Cancelling the progress dialog cancels the task with interruption and drops
                // pendingItem so it is not saved. removeDialog discards the dialog so the next
                // showDialog builds a fresh one.
                final DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
                                                                  {
                                                                      @Override
                                                                      public final void onCancel(final DialogInterface dialog)
                                                                      {
                                                                          if (currentTask != null)
                                                                          {
                                                                              currentTask.cancel(true);
                                                                              currentTask = null;
                                                                              pendingItem = null;
                                                                              
                                                                              removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                                                          }
                                                                      }
                                                                  };
                
                progressDialog.setOnCancelListener(listener);
                break;
            }
            
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        
        return dialog;
    }
    
    /**
     * Inflates the options menu, then keeps or removes share and refresh according to the flags.
     * The refresh item is kept in refreshItem so showRefreshItem can swap in a spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled)
        {
            MenuItem menuGroupItem;
            
            menuGroupItem = menu.findItem(R.id.share);
            
            if (menuGroupItem != null)
            {
                // The share item is always placed in the app bar with the share icon.
                menuGroupItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (menuGroupItem != null)
                {
                    menuGroupItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuGroupItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            
            // A spinner requested before the menu existed starts now that the item is available.
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            // With no refresh action, showRefreshItem finds no item and only records
            // startProgressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        // After the base class's delayed load, the content ad is loaded into the same container as
        // in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy()
    {
        // Stops the blink and cancels any info fetch. audioService is only dropped here, because
        // onStop already released the binding.
        blinkHelper.stop();
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * Event Listener for handling the touch events in the menu.
     *
     * @param item A menu item.
     * @return True if the event was consumed by this method, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean consumed;
        
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            
            case R.id.refresh:
            {
                // Rebuild the playlist from the track resources.
                saveListPosition();
                // The list position saved first is restored by refreshAdapter when the expanded
                // playlist arrives.
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio154024");
                consumed = true;
                break;
            }
            
            case R.id.repeat_mode_all:
            {
                // Repeat entries are consumed only when a playlist exists; otherwise they go on to
                // the base class.
                consumed = false;
                
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            
            case R.id.repeat_mode_off:
            {
                consumed = false;
                
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            
            case R.id.repeat_mode_single:
            {
                consumed = false;
                
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            
            case R.id.share:
            {
                // Share the currently playing track, or the current item in
                // the playlist.
                String txt = "";
                
                // Prefers the service's now-playing text followed by the current item's URL,
                // skipping the no-track placeholder. Example: text Song and a URL give
                // listening_to formatted with Song, then a space and the URL.
                if ((audioService != null) && audioService.hasTrack())
                {
                    final String title = audioService.getNowPlayingText();
                    
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        txt = getString(R.string.listening_to, title);
                    }
                    
                    final AudioItem soundItem;
                    
                    soundItem = audioService.getCurrentItem();
                    
                    if ((soundItem != null) && soundItem.hasUrl())
                    {
                        if (txt.length() > 0)
                        {
                            txt += " ";
                        }
                        
                        txt += soundItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    txt = describeTrack(playlist.getCurrentItem());
                }
                
                // Empty text falls back to the app name, so a share is always started.
                if (txt.length() == 0)
                {
                    txt = getString(R.string.listening_to, AppUtils.getAppName(Audio154024.this, appNameResId));
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, txt);
                startActivity(intent);
                
                consumed = true;
                break;
            }
            
            case R.id.shuffle_mode_off:
            {
                // The shuffle entries leave consumed false, so the base class also sees them.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }
            
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            }
            
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                
                consumed = true;
                break;
            }
            
            default:
                consumed = false;
                break;
        }
        
        return consumed || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause()
    {
        // Stores the first visible row so refreshAdapter can scroll back to it. configRetained is
        // cleared here.
        super.onPause();
        
        saveListPosition();
        
        configRetained = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Each row of the info dialog shows its heading, divider and text only when its
                // field is non-empty; otherwise all three are GONE. Nothing is filled unless
                // trackInfoReady is set and the view was inflated.
                if (trackInfoReady && (trackInfoView != null))
                {
                    TextView textView;
                    View titleHeading;
                    View titleLine;
                    
                    // The dialog is about to be shown, so populate its views with appropriate data.
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    
                    if (textView != null)
                    {
                        // An empty title shows the no-title placeholder instead of a blank line.
                        textView.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    
                    titleHeading = trackInfoView.findViewById(R.id.artist_heading);
                    titleLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    
                    if ((trackArtist != null) && (trackArtist.length() > 0))
                    {
                        if (titleHeading != null)
                        {
                            titleHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (titleLine != null)
                        {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleHeading != null)
                        {
                            titleHeading.setVisibility(View.GONE);
                        }
                        
                        if (titleLine != null)
                        {
                            titleLine.setVisibility(View.GONE);
                        }
                        
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    
                    titleHeading = trackInfoView.findViewById(R.id.album_heading);
                    titleLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    
                    if ((trackAlbum != null) && (trackAlbum.length() > 0))
                    {
                        if (titleHeading != null)
                        {
                            titleHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (titleLine != null)
                        {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleHeading != null)
                        {
                            titleHeading.setVisibility(View.GONE);
                        }
                        
                        if (titleLine != null)
                        {
                            titleLine.setVisibility(View.GONE);
                        }
                        
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    
                    titleHeading = trackInfoView.findViewById(R.id.year_heading);
                    titleLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    
                    if ((trackYear != null) && (trackYear.length() > 0))
                    {
                        if (titleHeading != null)
                        {
                            titleHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (titleLine != null)
                        {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleHeading != null)
                        {
                            titleHeading.setVisibility(View.GONE);
                        }
                        
                        if (titleLine != null)
                        {
                            titleLine.setVisibility(View.GONE);
                        }
                        
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    
                    titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                    {
                        if (titleHeading != null)
                        {
                            titleHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (titleLine != null)
                        {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (textView != null)
                        {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleHeading != null)
                        {
                            titleHeading.setVisibility(View.GONE);
                        }
                        
                        if (titleLine != null)
                        {
                            titleLine.setVisibility(View.GONE);
                        }
                        
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    
                    titleHeading = trackInfoView.findViewById(R.id.description_heading);
                    titleLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    
                    if ((trackDescription != null) && (trackDescription.length() > 0))
                    {
                        if (titleHeading != null)
                        {
                            titleHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (titleLine != null)
                        {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the text is laid out. Run
                                // earlier, ScrollView would clamp it to the old, shorter content.
                                // Only the description branch restores the scroll offset.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (titleHeading != null)
                        {
                            titleHeading.setVisibility(View.GONE);
                        }
                        
                        if (titleLine != null)
                        {
                            titleLine.setVisibility(View.GONE);
                        }
                        
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                
                break;
            }
            
            case DIALOG_FETCHING_TRACK_INFO:
            {
                // pendingItem is set by the context menu or restored from the saved state. Null
                // means the fetch was cancelled or has already delivered, so the progress dialog
                // is removed and the info is reported as unavailable.
                final AudioItem item = pendingItem;
                
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Live stream, only show the status.
                        
                        // Create a listener for the asynchronous task to use to report the results.
                        final Downloader.DownloadListener listener = new Audio154024TrackDownloadListener(this, item);
                        
                        // A live stream is queried only when its URI differs from failedDownloadUrl.
                        // Otherwise the dialog opens at once with the track's own title and
                        // description and no live figures.
                        if (isNewStatus(item.uri))
                        {
                            pendingItem = item;
                            final StreamInfoTask2 task = new StreamInfoTask2(listener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        final TrackInfoCallback listener = new Audio154024TrackInfoLoadedCallback(this, item);
                        
                        // Kept non-null while the task runs so onSaveInstanceState can store it
                        // for a restart.
                        pendingItem = item;
                        
                        // Assets are opened here as a file descriptor for AssetInfoTask. A
                        // non-empty playlist folder is prefixed, so uri a.mp3 in folder music
                        // opens music/a.mp3.
                        if (item.isAsset())
                        {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            
                            try
                            {
                                String filename = item.uri;
                                
                                if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder))
                                {
                                    filename = playlist.folder + "/" + filename;
                                }
                                
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                
                                task.execute(fd);
                            }
                            catch (final IOException e)
                            {
                                e.printStackTrace();
                                
                                currentTask = null;
                                pendingItem = null;
                                
                                if (handler != null)
                                {
                                    handler.post(new Audio154024NoTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Any other item goes to StreamInfoTask with its URI.
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    // Posted so the removal and the "unable to get track info" toast run after the
                    // current showDialog call has returned.
                    handler.post(new Audio154024TrackInfoErrorRunnable(this));
                }
                
                break;
            }
        }
    }
    
    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes. Those come from getShuffleMode and getRepeatMode, which prefer the stored
     * preferences over the playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;
        
        item = menu.findItem(R.id.shuffle_mode);
        
        if (item != null)
        {
            subMenu = item.getSubMenu();
            
            if (subMenu != null)
            {
                int checkId;
                
                final ShuffleMode currentShuffle = getShuffleMode();
                
                if (currentShuffle == ShuffleMode.SEQUENTIAL)
                {
                    checkId = R.id.shuffle_mode_off;
                }
                else
                {
                    checkId = R.id.shuffle_mode_on;
                }
                
                item = subMenu.findItem(checkId);
                
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        
        if (item != null)
        {
            subMenu = item.getSubMenu();
            
            if (subMenu != null)
            {
                int checkId;
                
                final RepeatMode currentRepeat = getRepeatMode();
                
                // ONE_TRACK and ALL_TRACKS have their own entries, and OFF or anything else checks
                // repeat off.
                switch (currentRepeat)
                {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    
                    case OFF:
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                }
                
                item = subMenu.findItem(checkId);
                
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1 to 3 are the sound types from setSoundForType. On a grant the stored row is
     * sent with the matching RingtoneManager type. Every code, handled or not, clears the pending
     * request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        int ringtoneType;
        
        switch (requestCode)
        {
            case 1:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                
                // An empty grantResults, as from an interrupted request, counts as a denial, so no
                // sound is set.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    sendSetSoundIntent(permissionRequestExtra, ringtoneType);
                }
                break;
            
            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    sendSetSoundIntent(permissionRequestExtra, ringtoneType);
                }
                break;
            
            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    sendSetSoundIntent(permissionRequestExtra, ringtoneType);
                }
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        permissionRequestCode = -1;
        permissionRequestExtra = -1;
    }
    
    /**
     * On return from the stopped state, the manager's last status decides for an expandable
     * playlist: EXPANDED expands again and SAVED reloads the file at most a day old. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.refresh();
            
            final PlaylistStatus status = Audio154024_PlaylistManager.readStatus(this);
            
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
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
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
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves important state about the current activity so it can be restored if
     * the activity is closed and then later reopened.
     *
     * @param savedInstanceState bundle containing state data that will be available
     * later when the activity is resumed.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);
        savedInstanceState.putInt("PermissionRequestExtra", permissionRequestExtra);
        
        // Stored only while a fetch is pending, so onPrepareDialog can restart it after
        // recreation.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        savedInstanceState.putString("LastBad7Html", failedDownloadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoReady);
        
        // The scroll offset is read from the dialog only while it is showing. Otherwise no
        // TrackInfoScrollY is written and onCreate restores 0.
        if (trackInfoReady && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, the playback one with a START action and player type 0, unless a
     * binding is active or in flight. It registers the three local receivers and refreshes the
     * playback bar from what is known; playbackConnection refreshes it again once bound.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        // The player type is reread on each start so a change made elsewhere applies on return.
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            
            Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created only while its field is null, and onStop nulls it after
        // unregistering, so a start and stop pair registers it exactly once.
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // With the service not yet bound this shows the reset state: 0:00 and the restored or
        // no-track title.
        refreshPlaybackUi();
    }
    
    /**
     * Saves the expandable playlist unless the manager is busy, cancels the cache sync, unbinds
     * both services, unregisters the receivers and drops cached views. The next onStart then binds
     * and registers afresh.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        
        // Skipped while the manager is busy, so a save does not race a load or expansion in
        // progress.
        if (playlistExpandable && !Audio154024_PlaylistManager.isBusy(this))
        {
            savePlaylistState();
        }
        
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound || serviceBinding)
        {
            // Both connections are released together because onStart binds them together.
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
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
        
        titleView = null;
        seekBar = null;
        // Clears the refresh spinner together with startProgressWhenReady.
        hideRefreshItem();
    }
    
    /**
     * A color of -1 means no swatch: the control bar background stays as is, but the control tints
     * are still reapplied from textColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, final int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColor(textColor);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int stringResId = 0;
        String typeName = "";
        
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            
        }
        
        typeName = getString(stringResId);
        
        return typeName;
    }
    
    private boolean canWriteSettings()
    {
        boolean retVal;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Settings.System.canWrite exists from API 23, hence the version check.
            retVal = Settings.System.canWrite(this);
        }
        else
        {
            // The permission check is not required on older versions of Android.
            retVal = true;
        }
        
        return retVal;
    }
    
    /**
     * Used to hide the ringtone menu entry and to refuse ringtone requests when the phone type is
     * NONE.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone;
        
        // A missing telephony manager is treated as having telephony.
        hasPhone = (manager == null);
        
        if (!hasPhone)
        {
            // If we got a manager, check the phone type.
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        
        return hasPhone;
    }
    
    /**
     * Only the fully mounted state counts, so read-only or missing media returns false.
     */
    private static boolean isStorageMounted()
    {
        final boolean retVal;
        String state;
        
        state = Environment.getExternalStorageState();
        retVal = Environment.MEDIA_MOUNTED.equals(state);
        
        return retVal;
    }
    
    /**
     * Asks the manager service to read Audio154024_playlist.json, passing maxAge as
     * MAX_AGE_MILLISECS: a day normally, 0 when track info is being restored. The answer arrives
     * as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge)
    {
        final Intent intent = new Intent("com.obvavik.shelat.Audio154024.PlaylistManager.action.LOAD", null, this, Audio154024_PlaylistManager.class);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio154024_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Seeds the manager's static playlist with one built here with no tracks but this activity's
     * id, modes and owner. The resource array ids then let it expand the tracks, save them to the
     * json file and broadcast PLAYLIST_EXPANDED. The spinner runs until that broadcast or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.obvavik.shelat.Audio154024.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio154024_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder;
        
        builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio154024/playlist_100";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        
        Audio154024_PlaylistManager.setLoadedPlaylist(builder.build());
        
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154024_track_files);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154024_track_titles);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154024_track_descriptions);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154024_track_types);
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio154024_playlist.json");
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        showRefreshItem();
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio154024_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the screens that may act as parent, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    /**
     * One checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    @Override
    protected boolean isParentReachable()
    {
        boolean retVal;
        
        retVal = parentChecker.isReachable(this, "material");
        
        return retVal;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    
    /**
     * Points the list at the current playlist, creating the adapter on first use, then restores
     * the saved scroll row and runs any pending auto-play. The track starts only if the service is
     * stopped, or paused on another playlist, so a session that is playing is not interrupted.
     */
    private void refreshAdapter()
    {
        int baseRes;

        baseRes = R.layout.audio_list_row_audio154024;
        
        if (recyclerView == null)
        {
            return;
        }
        
        if (recyclerView.getAdapter() == null)
        {
            // Populate the list for the first time.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, baseRes));
        }
        else
        {
            // Populate the list again.
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        restoreListPosition();
        
        if ((playlist != null) && (audioService != null))
        {
            boolean isPlayingPlaylist;
            
            // autoPlayTrack is reset after one attempt whether or not the track started.
            if (autoPlayTrack >= 0)
            {
                isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // No auto-play pending, so the method returns before autoPlayFirst is touched.
                return;
            }
            
            autoPlayFirst = false;
        }
    }
    
    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist, not through the
     * intent. The SAVE request then writes it to Audio154024_playlist.json.
     */
    private void savePlaylistState()
    {
        final Intent intent = new Intent("com.obvavik.shelat.Audio154024.PlaylistManager.action.SAVE", null, this, Audio154024_PlaylistManager.class);
        
        intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio154024_playlist.json");
        Audio154024_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    
    private SharedPreferences getPrefs()
    {
        SharedPreferences retVal;
        
        // The preference file is named com.obvavik.shelat.AudioActivity, not after this class, and
        // holds REPEAT_MODE and PLAYLIST_MODE.
        retVal = getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
        
        return retVal;
    }
    
    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
     * name that is no RepeatMode constant. getRepeatMode uses its fallbacks only when this returns
     * null, which happens only when prefs is null.
     */
    private RepeatMode readStoredRepeatMode()
    {
        RepeatMode retVal = null;
        SharedPreferences prefs;
        
        prefs = getPrefs();
        
        if (prefs != null)
        {
            String repeatString;
            
            repeatString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            retVal = RepeatMode.valueOf(repeatString);
        }
        
        return retVal;
    }
    
    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same valueOf rule and null case as
     * the repeat mode.
     */
    private ShuffleMode readStoredShuffleMode()
    {
        ShuffleMode retVal = null;
        SharedPreferences prefs;
        
        prefs = getPrefs();
        
        if (prefs != null)
        {
            String shuffleString;
            
            shuffleString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            retVal = ShuffleMode.valueOf(shuffleString);
        }
        
        return retVal;
    }
    
    /**
     * True when the bound service holds a playlist matching this one, whatever its play state.
     * Controls use it to decide whether to talk to the service or only move the local selection.
     */
    private boolean isPlaylistPlaying()
    {
        boolean retVal;
        
        retVal = false;
        
        if ((audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist()))
        {
            retVal = true;
        }
        
        return retVal;
    }
    
    /**
     * A null URI gives false; otherwise the result is true unless the URI equals
     * failedDownloadUrl. Example: with failedDownloadUrl null, every non-null URI counts as new.
     */
    private boolean isNewStatus(final String uri)
    {
        boolean newStatus;
        
        newStatus = false;
        
        if ((uri != null) && !uri.equals(failedDownloadUrl))
        {
            newStatus = true;
        }
        
        return newStatus;
    }
    
    /**
     * Checks on disk at the cache service's path for the name. The result is false with no bound
     * cache service or an empty or null name.
     */
    private boolean isCacheFilePresent(final String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
               new File(audioCacheService.getPath(fileName)).exists();
    }
    
    /**
     * Called when the manager delivers a new playlist. If the service holds a different object
     * matching the new one, the service's current track is located in the new playlist by item,
     * then by URI, and selected. A service playlist that matches neither leaves everything
     * unchanged; otherwise the new playlist takes the service's state and is handed over.
     */
    private void mergeWithServicePlaylist(final Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            final Playlist activePlaylist = audioService.getPlaylist();
            
            if (activePlaylist != null)
            {
                Playlist.prepare();
                
                // When the service already holds the object shown until now, the index search is
                // skipped and only state and hand-over follow.
                if (!activePlaylist.isEqualTo(playlist))
                {
                    if (!activePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    
                    // Keep the track the service is playing selected in the new playlist.
                    int trackIndex = activePlaylist.getCurrentIndex();
                    
                    // The active index is trusted only if it points at the service's current item.
                    // Example: the service plays X, but the active list's entry at its index
                    // differs, so X is searched for in newPlaylist instead.
                    if ((trackIndex == -1) ||
                        !AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        
                        if (currentTrack != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    
                    // When both searches return -1, the new playlist keeps its own index.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                
                // Make sure the audio service state and new playlist state match.
                newPlaylist.playerState = audioService.getState();
            }
            
            // Also reached when the service had no playlist at all, which then becomes this one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Syncs the seek bar, times, title and buttons with the service. Unbound or on another
     * playlist, everything resets to 0:00 and the no-track title. Otherwise position and duration
     * come from the service, with -1 meaning unknown and shown as 0:00.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            if ((audioService == null) || !isPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                
                updatePlayButtons(false);
                
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                
                resetBlink();
                
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                String duration;
                int progress;
                
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title was set, or the title is the no-track text. Otherwise the
                    // current title, such as one restored in onCreate, stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                            setTrackTitle(audioService.getNowPlayingText());
                    }
                    progress = audioService.getPosition();
                    
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        duration = TimeFormatter.format(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        duration = "0:00";
                    }
                    
                    setCurrentTimeText(duration);
                    progress = audioService.getDuration();
                    
                    if (progress != -1)
                    {
                        duration = TimeFormatter.format(progress);
                    }
                    else
                    {
                        duration = "0:00";
                    }
                    
                    setTotalTimeText(duration);
                    
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second refresh, which reposts itself only while the
                        // service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // A new listener is installed on every call while the service is on this playlist,
                // replacing the previous one.
                final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        // Only user drags cause a seek. Progress set from code also fires this
                        // callback, but with fromUser false.
                        if (fromUser)
                        {
                            // The user initiated this change so tell the service to seek to the new position.
                            if (audioService != null)
                            {
                                if (isPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                
                                // Always update the text view.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar)
                    {
                    }
                };
                
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }
    
    /**
     * Pause shows only when playing is true and the service is on this playlist; otherwise Play
     * shows. Once both buttons are found, exactly one of them is visible.
     */
    private void updatePlayButtons(final boolean playing)
    {
        boolean playingPlaylist;
        
        playingPlaylist = playing && isPlaylistPlaying();
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            if (playingPlaylist)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            if (playingPlaylist)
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
     * Does nothing until the time view has been looked up. After a stop the view is left visible.
     */
    private void resetBlink()
    {
        if ((blinkHelper != null) && (currentTimeView != null))
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Replaces the refresh item with the refresh_progress layout. hideRefreshItem restores the
     * plain item.
     */
    private void showRefreshItem()
    {
        final boolean defer;
        
        // Without a menu item yet, start the progress once the menu is created.
        defer = refreshItem == null;
        if (!defer)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        
        startProgressWhenReady = defer;
    }
    
    private void hideRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        
        startProgressWhenReady = false;
    }
    
    /**
     * A color of -1 takes the toolbar theme's primary text color, and activeColor keeps its value
     * if the theme cannot be resolved. inactiveColor starts equal to activeColor and becomes the
     * theme's secondary color derived from it. Buttons, title and times get activeColor; shuffle
     * and repeat start with inactiveColor.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        
        inactiveColor = activeColor;
        
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        
        final ImageView playView = (ImageView)findViewById(R.id.play);
        
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(activeColor);
        }
        
        final TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(activeColor);
        }
        
        final ImageView prevView = (ImageView)findViewById(R.id.prev);
        
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView nextView = (ImageView)findViewById(R.id.next);
        
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        final TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        
        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both tinted activeColor by the final setColorFilter.
     */
    private void updateRepeatIndicator(final RepeatMode currentRepeat)
    {
        final ImageView indicator;
        
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (indicator != null)
        {
            final int color;
            
            switch (currentRepeat)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The stored preference comes first, then the playlist, then the service, then OFF.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode retVal;
        
        retVal = readStoredRepeatMode();
        
        if (retVal == null)
        {
            if (playlist != null)
            {
                retVal = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                retVal = audioService.getRepeatMode();
            }
            else
            {
                retVal = RepeatMode.OFF;
            }
        }
        
        return retVal;
    }
    
    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores it with
     * a synchronous commit, so the next getRepeatMode reads it back at once. A null or empty
     * toastText shows nothing, as for options-menu choices.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);
        
        final SharedPreferences prefs = getPrefs();
        
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if ((toastText != null) && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }
    
    /**
     * SHUFFLE keeps the current icon and tints it activeColor. SEQUENTIAL, and any other value,
     * sets the shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(final ShuffleMode currentShuffle)
    {
        final ImageButton button;
        
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (button != null)
        {
            final int color;
            
            switch (currentShuffle)
            {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                
                case SHUFFLE:
                    color = activeColor;
                    break;
            }
            
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The stored preference comes first, then the playlist, then the service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode retVal;
        
        retVal = readStoredShuffleMode();
        
        if (retVal == null)
        {
            if (playlist != null)
            {
                retVal = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                retVal = audioService.getShuffleMode();
            }
            else
            {
                retVal = ShuffleMode.SEQUENTIAL;
            }
        }
        
        return retVal;
    }
    
    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling when
     * turning shuffle on, updates the icon and stores PLAYLIST_MODE with a synchronous commit.
     * Turning it off only records the mode and does not reorder either list.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist;
        
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                boolean regenerate = true;
                
                // Example: when playlist and servicePlaylist refer to the same Playlist, the shuffle
                // above has already reordered it. hasSameOrder is then true, and it is not
                // shuffled a second time.
                if (playlist != null)
                {
                    regenerate = !servicePlaylist.hasSameOrder(playlist);
                }
                
                if (regenerate)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        
        final SharedPreferences prefs = getPrefs();
        
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if ((toastText != null) && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }
    
    /**
     * Displays a short toast message.
     * Subsequent messages re-use the same toast.
     *
     * @param text the message to display.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                // Created once with empty text. Later calls replace the text, so a quick second
                // toggle updates the visible toast instead of queuing another.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Saves the index of the first item visible item in the list.
     */
    private void saveListPosition()
    {
        // Save the current list view position.
        if (layoutManager != null)
        {
            int index;
            
            // NO_POSITION, when no row is fully visible such as in an empty list, is stored as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            
            // getPreferences is private to this activity class, unlike the shared file used by
            // getPrefs.
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    
                    if (playlist != null)
                    {
                        // Save the player state and the current track.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Restores the index of the item that was saved the last time
     * saveListPosition() was called, and scrolls the list so that item
     * is within the visible area of the list.
     */
    private void restoreListPosition()
    {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            // Defaults to row 0 when nothing was saved.
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Last checks before SetRingtoneService is started: external storage mounted, a playlist with
     * a valid row, not a live stream, and telephony for ringtones. Each failure shows its own
     * toast. Success passes the item, the playlist folder and the ringtone type.
     */
    private void sendSetSoundIntent(int trackNumber, int ringtoneType)
    {
        if (isStorageMounted())
        {
            Playlist playlistLocal;
            
            playlistLocal = playlist;
            
            if (playlistLocal != null)
            {
                AudioItem item = null;
                AudioItem selectedItem;
                
                // An invalid row leaves item null, which reports the could-not-get-selected-item
                // error.
                if (playlistLocal.isValidIndex(trackNumber))
                {
                    item = playlistLocal.getItem(trackNumber);
                }
                
                selectedItem = item;
                
                if (selectedItem != null)
                {
                    if (!selectedItem.type.isLiveStream())
                    {
                        boolean okayToSet;
                        Intent intent;
                        
                        okayToSet = true;
                        
                        // A ringtone can't be set on a device without telephony.
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            okayToSet = false;
                        }
                        
                        if (okayToSet)
                        {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlistLocal.folder);
                            intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        final String soundTypeName;
                        
                        soundTypeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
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
            final String soundTypeName;
            
            soundTypeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Sets the title track for the currently active track.
     *
     * @param title The new track title.
     */
    private void setTrackTitle(String title)
    {
        // Recorded even when no view exists yet, so it can be saved and reapplied later.
        statusText = title;
        
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }
    
    private void setCurrentTimeText(final String time)
    {
        // Update the current time.
        if (currentTimeView == null)
        {
            // Looked up once and cached. The blink runnable and resetBlink also depend on this
            // field being set.
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }
    
    private void setTotalTimeText(final String time)
    {
        // Update the total time.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }
    
    /**
     * Selects the row in the playlist. If the adapter has an item there and the service is bound,
     * it sends a play request for that row from position 0 with auto-resume off. Without a service
     * nothing plays, even though the selection has moved.
     */
    private void playTrack(final int trackIndex)
    {
        AudioItem file;
        
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        
        file = null;
        
        if (adapter != null)
        {
            // The adapter decides whether the index holds a playable item. With no adapter or no
            // item, no request is sent.
            file = adapter.getItem(trackIndex);
        }
        
        if (file != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                
                // Clearing titleView lets refreshPlaybackUi put the service's now-playing text in
                // place of the old title.
                titleView = null;
                
                if (serviceBound)
                {
                    refreshPlaybackUi();
                }
                else
                {
                    // serviceBinding is set before binding so onStart does not start a second
                    // bind. playbackConnection refreshes the UI when the bind completes.
                    serviceBinding = true;
                    // The service isn't bound yet, bind to it.
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }
    
    // ========================================================================================================
    // Broadcast receiver for the audio service.
    // ========================================================================================================
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast while the service is not on this playlist, so playback started
         * from another screen leaves this bar alone.
         */
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
            final String action = intent.getAction();
            
            if (!isPlaylistPlaying())
            {
                return;
            }
            
            if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateStr = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
                intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string throws, because valueOf accepts only
                // PlaybackState constant names.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                
                switch (state)
                {
                    // Preparing shows the pause button early, stops any blink and resets the time
                    // to 0:00 while the new track loads.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayButtons(true);
                        resetBlink();
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        break;
                    }
                    
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        resetBlink();
                        
                        // On stop, a real title is blanked, while the no-track placeholder is left
                        // in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        resetBlink();
                        
                        break;
                    }
                    
                    case Paused:
                    {
                        // Paused switches to the play button and starts the blinking current time.
                        // Playing or Preparing stops it through resetBlink.
                        updatePlayButtons(false);
                        
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;
                    }
                    
                    default:
                        break;
                }
                
                // Redraw the list so the progress indicator moves.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra moves the bar to 0.
                    final int pos = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no-track string. With the service stopped and a real
                // title showing, incoming text is replaced by an empty title. Example: stopped
                // with title Song, a broadcast of Other leaves the title empty.
                String nowPlaying = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
                
                if ((nowPlaying != null) && (nowPlaying.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                
                setTrackTitle(nowPlaying);
            }
            else if ("com.obvavik.shelat.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                final String errorMessage = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
                
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    // ========================================================================================================
    // Broadcast receiver for the audio cache service; its broadcasts are currently ignored.
    // ========================================================================================================
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
        }
    }
    
    // ========================================================================================================
    // Broadcast receiver to receive notifications about the results of setting the ringtone.
    // ========================================================================================================
    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
            final String action = intent.getAction();
            
            // The results are not shown to the user.
            if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog. Any other id goes to the
     * base class.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;
    
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    
    /**
     * Overridden with an empty body and no super call, so nothing runs when the user leaves the
     * activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void setContentView()
    {
        // Sets the audio_main layout as this activity's content.
        setContentView(R.layout.audio_main);
    }

    /*
    ===========================================================================================================
    CacheSyncTask

    Determines which files in the playlist are cached.  Also stops tracks which may still be playing, but the
    user has selected a different playlist.
    ===========================================================================================================
    */
    final class CacheSyncTask
    extends AsyncTask
    {
        /**
         * Activity whose fields the task reads from its background thread. doInBackground
         * dereferences it, so it must be set before execute.
         */
        Audio154024 activity;
        
        /**
         * Runs off the main thread and reads the activity's fields directly. It returns true when
         * any cache entry changed, so onPostExecute redraws the list, and each loop stops early
         * once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            final Playlist currentPlaylist = activity.playlist;
            boolean needsUpdate;
            
            needsUpdate = false;
            
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                final boolean networkOn;
                final boolean updateOn;
                
                // networkOn comes from NetworkState.isWifi() and guards every file-present check
                // below. updateOn comes from isOnline() and guards starting queued downloads.
                networkOn = NetworkState.isWifi();
                updateOn = NetworkState.isOnline();
                
                if (activity.audioService != null)
                {
                    // The audioService is bound, so the playing track can be matched as well.
                    final boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead, so no row is treated as current.
                    final AudioItem playerItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null)
                        {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(playerItem);
                            
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                
                                if (cacheItem.pinned)
                                {
                                    // This is a manually cached file.  Forget it if it no longer exists.
                                    if (!(networkOn && activity.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (networkOn && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    
                                    needsUpdate = true;
                                }
                                
                                // Start queued downloads and stop items that are no longer playing.
                                final CacheItem.CacheState state = cacheItem.state;
                                
                                // QUEUED entries start only when NetworkState.isOnline() allows
                                // it and the item is remote and not live. Entries still marked
                                // PLAYING or STREAMING are set to STOPPED unless they are the
                                // service's current track on this playlist.
                                if (updateOn && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                          state == CacheItem.CacheState.STREAMING) &&
                                         (!isPlayingPlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            
                            // The service's current row becomes STREAMING or PLAYING while playing
                            // and PAUSED while paused. When it is neither, continue leaves its
                            // state untouched.
                            if (isPlayingPlaylist && isCurrent)
                            {
                                final CacheItem.CacheState playState;
                                
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                
                                activity.audioCacheService.setState(uri, playState);
                                needsUpdate = true;
                            }
                        }
                    }
                }
                else
                {
                    // The audioService is not bound, so just check the cached files.
                    final int count = activity.playlist.size();
                    
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null)
                        {
                            final String uri = item.uri;
                            
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                
                                // Same file checks as the bound branch, but no playback states are
                                // set because there is no service to ask.
                                if (cacheItem.pinned)
                                {
                                    if (networkOn && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Unpinned entries in any state other than DOWNLOADED need
                                        // no check here.
                                        continue;
                                    }
                                    
                                    if (networkOn && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService service = activity.audioCacheService;
            }
            
            return needsUpdate;
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        /**
         * Runs on the main thread. The cast unboxes the background result, and the list redraws
         * only when it is true and the recycler exists.
         */
        @Override
        protected final void onPostExecute(final Object result)
        {
            final Boolean update;
            
            update = (Boolean)result;
            
            if (!isCancelled() && update && (activity.recyclerView != null))
            {
                final RecyclerView.Adapter adapter;
                
                adapter = activity.recyclerView.getAdapter();
                
                if (adapter != null)
                {
                    // Redraw the list using the new item data.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Connection for AudioCacheService. onStart binds it together with playbackConnection, and
     * onStop unbinds the two together.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // We have bound to the service, so we can now communicate with it.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            // cacheBound is set before the cache commands so the flag already reflects the binding
            // when they run.
            cacheBound = true;
            
            // Select the shared cache and merge this activity's cache into it.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio154024_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // loadTask is cleared when the cache service goes away.
            cacheBound = false;
            loadTask = null;
        }
    };
    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the static loaded
     * playlist, apply the stored modes, merge it with the service and refresh the list. LOADED
     * also saves and refreshes the playback bar, EXPANDED stops the spinner, and NOT_LOADED falls
     * back to expanding from resources.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            
            if ("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the playlist to the service if it isn't playing a different one.
                boolean applyToService = true;
                
                // Computed against the playlist shown before the replacement below. A service on
                // some other playlist gives false.
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    applyToService = false;
                }
                
                // Modes are read before the playlist is replaced, so the stored preferences
                // override whatever modes the loaded file carried.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio154024_PlaylistManager.getLoadedPlaylist();
                
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    mergeWithServicePlaylist(playlist);
                    refreshAdapter();
                    
                    // Update UI elements that may have changed.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // Writes the merged playlist, with the current modes and index, back to
                    // Audio154024_playlist.json. The PLAYLIST_EXPANDED branch does not do this,
                    // because expandPlaylist already sets SAVE_AFTER_EXPANDING on its request.
                    savePlaylistState();
                    
                    if (applyToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    refreshPlaybackUi();
                    
                    // A paused session on this playlist restarts the blinking time.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager could not supply a saved playlist, so the resources are expanded,
                // which ends in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            }
            else if ("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Only hand the playlist to the service if it isn't playing a different one.
                boolean applyToService = true;
                
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    applyToService = false;
                }
                
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio154024_PlaylistManager.getLoadedPlaylist();
                
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    mergeWithServicePlaylist(playlist);
                    refreshAdapter();
                    
                    // Update UI elements that may have changed.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (applyToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // Runs even when no loaded playlist was available, so the spinner always stops on
                // this broadcast.
                hideRefreshItem();
            }
            else if ("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.obvavik.shelat.Audio154024.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString;
                
                statusString = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
                
                if (statusString != null)
                {
                    // valueOf throws for a status name that is no PlaylistStatus constant. Only
                    // ERROR_EXPANDING needs action here, stopping the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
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
    /**
     * On binding, stores the service, refreshes the bar and blinks if paused, then reconciles
     * playlists. A matching non-empty service playlist replaces the local one, and a missing or
     * empty one receives ours. A pending auto-play runs last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // We have bound to the service, so we can now communicate with it.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            
            refreshPlaybackUi();
            
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }
            
            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist;
                
                servicePlaylist = audioService.getPlaylist();
                
                // A service playlist of size 0 is treated as missing and replaced by ours. A
                // non-empty one that does not match is left alone.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Use the service's copy of this playlist.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                
                // autoPlayTrack is cleared after starting, so refreshAdapter does not start the
                // same row again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            
            // Update UI elements that may have changed.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // Only the flag is reset. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Copies the service position to the seek bar and time text, then reposts itself every 1000 ms
     * while the service plays. It stops when playback stops or when onStop clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ((audioService != null) && (seekBar != null))
            {
                final int pos = audioService.getPosition();
                
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
