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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
 * Listens for clicks on the player controls (onClick), on playlist rows (onItemClick) and for row
 * context menus (onCreateItemContextMenu); each row's menu items carry the row position as their
 * item id, so the handlers can find the track again.
 */
public class Audio129280 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	  private static boolean loggingEnabled = true; 
	  /**
	   * One shared static checker, used by isParentReachable with the "material" key for every
	   * instance of this activity.
	   */
	  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	  /**
	   * -1 means the app name resource is not resolved yet; onCreate resolves it once, and the
	   * share handlers use it for the fallback text.
	   */
	  int appNameResId = -1;

	  /**
	   * These request codes go to ActivityCompat.requestPermissions and come back in
	   * onRequestPermissionsResult, which maps each one to a RingtoneManager type.
	   */
	  protected static final int REQUEST_CODE_RINGTONE = 1;
	  protected static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	  protected static final int REQUEST_CODE_ALARM_SOUND = 3;
	  
	  /**
	   * The three sound groups reuse the request code values, so the group of a chosen menu item
	   * and the permission request it starts share one number.
	   */
	  protected static final int MENU_GROUP_RINGTONE = REQUEST_CODE_RINGTONE;
	  protected static final int MENU_GROUP_NOTIFICATION_SOUND = REQUEST_CODE_NOTIFICATION_SOUND;
	  protected static final int MENU_GROUP_ALARM_SOUND = REQUEST_CODE_ALARM_SOUND;
	  
	  /**
	   * Each group id is distinct from the others, because onContextItemSelected dispatches on the
	   * group id alone and treats the item id as a playlist position.
	   */
	  private static final int MENU_GROUP_SHARE = 4;
	  
	  protected static final int MENU_GROUP_TRACK_INFO = 6;
	  
	  /**
	   * Groups 11 to 19 are handled in onContextItemSelected; onCreateItemContextMenu adds only
	   * the track info, sound and share groups.
	   */
	  private static final int MENU_GROUP_PLAY_NOW = 11;
	  private static final int MENU_GROUP_PLAY_LATER = 12;
	  private static final int MENU_GROUP_CANCEL = 13;
	  private static final int MENU_GROUP_PLAY = 14;
	  private static final int MENU_GROUP_RESUME = 15;
	  private static final int MENU_GROUP_PAUSE = 16;
	  private static final int MENU_GROUP_REMOVE = 19;
	 
	  private static final int MENU_GROUP_STOP = 17;
	  private static final int MENU_GROUP_RESET = 18;
	  
	  /**
	   * Together these hold the request code and the playlist index of the track that waits for a
	   * permission; -1 in both means nothing is pending. Every outcome (grant, denial, cancel,
	   * dialog dismissal) resets them to -1, and onSaveInstanceState stores them so a recreated
	   * activity can continue the request.
	   */
	  private int permissionRequestCode = -1;
	  private int pendingPermissionType = -1;
	  
	  /**
	   * onStart overwrites this from PodcastPreferences each time the activity becomes visible.
	   */
	  private PlayerType playerType = PlayerType.STREAM;
	  
	  /**
	   * One Toast is reused by showToast, so a quick run of messages replaces the visible text
	   * instead of queueing several toasts.
	   */
	  private Toast toast = null;
	  /**
	   * Both start as translucent white and are replaced by applyToolbarTheme; activeColor tints
	   * the controls and enabled indicators, inactiveColor tints indicators that are off.
	   */
	  private int activeColor = 0xDFFFFFFF;
	  private int inactiveColor = 0xDFFFFFFF;
	  
	  private int toolbarColor;
	  
	  /**
	   * Mirrors the last text passed to setTrackTitle, even when the title view is missing.
	   * Several handlers compare it with the no_track string to decide whether the title may be
	   * overwritten, and it is saved with the instance state.
	   */
	  private String statusText;
	  
	  private AudioService audioService;
	  
	  /**
	   * bindRequested is set before bindService is called, so a second onStart during the wait
	   * does not bind again; onStop unbinds when either flag is true and then clears both.
	   */
	  private boolean serviceBound = false;
	  private boolean bindRequested = false;
	  
	  /**
	   * All four menu switches are true here; each one gates both the context menu entry and its
	   * handler in onContextItemSelected.
	   */
	  private boolean ringtoneMenuEnabled = true;
	  private boolean notificationMenuEnabled = true;
	  private boolean alarmMenuEnabled = true;
	  private boolean shareMenuEnabled = true;
	  
	  private boolean showShareAction = true;
	
	  /**
	   * Flipped by each blinker tick, so the current time view alternates between visible and
	   * invisible.
	   */
	  private boolean progressTextVisible = false;
	  
	  /**
	   * Created with the activity, so runnables posted by the track info callbacks run on the
	   * thread that created the activity and can touch dialogs and views.
	   */
	  private final Handler handler = new Handler();
	  
	  private AudioServiceReceiver audioServiceReceiver;
	  private SetRingtoneReceiver ringtoneReceiver;
	  private PlaylistManagerReceiver playlistReceiver;
	  
	  private LocalBroadcastManager localBroadcastManager;
	  
	  private Playlist playlist;
	  
	  private View trackInfoView;
	  
	  /**
	   * Content of the track info dialog (id 2). These are fields so that onPrepareDialog can fill
	   * the dialog from them and onSaveInstanceState can keep them across a recreation.
	   */
	  int trackInfoScrollY;
	  String trackInfoTitle;
	  String trackInfoAlbum;
	  String trackInfoArtist;
	  String trackInfoYear;
	  String trackInfoShoutcast;
	  String trackInfoDescription;
	  
	  AudioItem trackInfoItem;
	  TrackInfoTask infoTask;
	  
	  /**
	   * Holds the uri of the last stream whose status lookup failed with NO_STATUS_PAGE or
	   * BAD_HTML; hasNewHtml compares against it to skip a repeated lookup. It is volatile so a
	   * write from the listener's thread is seen by the next read.
	   */
	  volatile String lastHtml;
	  
	  /**
	   * True while the track info dialog is meant to be visible; the dialog's OK button and cancel
	   * clear it, and onCreate reads the restored value to decide how the playlist is loaded.
	   */
	  boolean showingTrackInfo;
	  
	  /**
	   * True when the track resources must be expanded by the playlist manager; this selects the
	   * load, expand and save path in onCreate, onStop and onRestart instead of building the list
	   * from resources.
	   */
	  private boolean playlistExpandable;
	  /**
	   * A request to start track 0 once a playlist and a bound service both exist; refreshList or
	   * onServiceConnected plays it and clears it.
	   */
	  private boolean autoPlayPending;
	  
	  /**
	   * Cancelled and dropped in onStop, so no sync runs against a stopped activity.
	   */
	  private CacheSyncTask cacheSyncTask;
	  
	  private boolean retainingInstance;
	  
	  // Indexes are zero-based, so -1 means there is no index.
	  
	  private int autoPlayTrack = -1;
	  
	  protected RecyclerView recyclerView;
	  protected LinearLayoutManager layoutManager;

	  /**
	   * Set in onCreateOptionsMenu only when the refresh entry is kept. While it is null,
	   * showRefreshAction cannot show progress and sets progressWhenReady instead, which
	   * onCreateOptionsMenu applies later.
	   */
	  private MenuItem refreshItem;
	 
	  /**
	   * needRefresh decides whether the refresh menu entry exists; both flags are saved and
	   * restored with the instance state.
	   */
	  private boolean progressWhenReady;
	  private boolean needRefresh;
	  private AudioCacheService audioCacheService;
	  
	  /**
	   * Read once in onCreate from the default display.
	   */
	  private int displayRotation = -1;
	  
	  private boolean cacheBound;
	  
	  /**
	   * Cleared when the cache service disconnects.
	   */
	  private MetadataTask pendingLoader;
	  
	  private SeekBar seekBar;
	  
	  private TextView currentTimeView;
	  private TextView totalTimeView;
	  private TextView titleView;
	  private ImageButton playButton;
	  private ImageButton pauseButton;
	  
	  /**
	   * Each tick either shows or hides the current time text and then flips progressTextVisible,
	   * so the time blinks while playback is paused; stopBlinking stops the ticks and leaves the
	   * text visible.
	   */
	  private Blinker blinker = new Blinker(new Runnable() {
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(progressTextVisible ? View.VISIBLE : View.INVISIBLE);
					
					// Toggle next time.
					progressTextVisible = !progressTextVisible;
				}
			}
		});
	  
	  /**
	   * Polls the service once per second while audio plays: it sets the seek bar and time label
	   * from the position, then reposts itself only if the service still reports playing, so a
	   * pause or stop ends the loop on its next tick.
	   */
	  private Runnable progressUpdater = new Runnable() {
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int pos = audioService.getPosition();
						
						// A position of -1 means the service has none; the label then shows 0:00
						// while the bar is set to -1.
						if(pos != -1) {
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormatter.format(pos));
						} else {
							seekBar.setProgress(pos);
							setCurrentTime("0:00");
						}
						
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}	
					}
				}
			}
		};
			
		/**
		 * Background pass over the playlist that brings each cached item's state in line with the
		 * cache files and with what the AudioService is doing. doInBackground returns true when it
		 * changed any state, and onPostExecute then redraws the list. All data comes through the
		 * activity field, so it must be set before execute.
		 */
		final class CacheSyncTask extends AsyncTask
		{
			Audio129280 activity;
			
			@Override
			protected final void onCancelled()
			{
				
			}
			
			@Override
			protected final Object doInBackground(Object[] params)
			{
				// Becomes true when any call below changes a cache entry; it is returned boxed as
				// the task result.
				boolean result = false;
				
				if(activity.playlist != null && activity.audioCacheService != null)
				{
					// Every file-existence check below is ANDed with wifi, so when wifi is false
					// each pinned item is marked not downloaded and each DOWNLOADED item is reset
					// to NONE, whatever is on disk.
					boolean wifi = NetworkState.isWifi();
					boolean cellular = NetworkState.isOnline();
					
					if(activity.audioService != null)
					{
						// True when the service holds this playlist, whether or not audio is
						// running; otherwise an empty item stands in for the current track so no
						// row is treated as current.
						boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
						
						AudioItem currentTrack = isPlaying ? 
							activity.audioService.getCurrentItem() : AudioItem.empty();
						
						int count = activity.playlist.size();
						
						for(int i = 0; i < count; i++)
						{
							// Checked once per item so that cancel(true) from onStop ends the walk
							// between items.
							if(isCancelled())
							{
								break;
							}
							
							AudioItem item = activity.playlist.getItem(i);
							
							if(item != null)
							{
								String itemUri = item.uri;
								boolean isCurrentTrack = (item.isSameTrack(currentTrack));
									
								if(activity.audioCacheService.hasItem(itemUri))
								{
									CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
									
									// A pinned item whose cached file is missing (or wifi is off)
									// is marked not downloaded.
									if(cacheItem.pinned)
									{
										// Each condition guards the next: the file name must be
										// non-null and non-empty before getPath is asked for the
										// file.
										boolean cachedFileExists = (
											wifi && 
											activity.audioCacheService != null &&
											cacheItem.fileName != null && 
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()
										);
										
										if(!cachedFileExists)
										{
											activity.audioCacheService.setDownloaded(itemUri, false);
											
											result = true;
										}
									}
									else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean downloaded = (
											wifi && 
											activity.audioCacheService != null &&
											cacheItem.fileName != null && 
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()
										);
										
										if(downloaded)
										{
											activity.audioCacheService.setDownloaded(itemUri, true);
										}
										else
										{
											activity.audioCacheService.setState(itemUri, 
												CacheItem.CacheState.NONE);
										}
										
										result = true;
									}
									
									// Read from the cacheItem fetched above, not fetched again
									// after the setState calls.
									CacheItem.CacheState state = cacheItem.state;
									
									// Queued items start downloading only when online, and only
									// when they are downloadable and not live streams, since a
									// live stream has no end to save.
									if(cellular && (state == CacheItem.CacheState.QUEUED))
									{
										if(item.isDownloadable() && !item.type.isLiveStream())
										{
											// Not a live stream, so it can be cached.
											
											activity.audioCacheService.download(item.uri);
										}
									}
									else if(
										(state == CacheItem.CacheState.PLAYING || 
										state == CacheItem.CacheState.STREAMING))
									{
										// A PLAYING or STREAMING state left on a track that the
										// service is not currently playing from this playlist is
										// set to STOPPED.
										if(!isPlaying || !isCurrentTrack)
										{
											activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
											
											result = true;
										}
									}
								}
								
								// Copies the live player state onto the current track: for example
								// a service that plays and streams gives STREAMING, one that plays
								// a local file gives PLAYING, a paused one gives PAUSED, and any
								// other state skips the item without a change.
								if(isPlaying && isCurrentTrack)
								{
									CacheItem.CacheState value;
									
									if(activity.audioService.isPlaying())
									{
										if(activity.audioService.isStreaming())
										{
											value = CacheItem.CacheState.STREAMING;
										}
										else
										{
											value = CacheItem.CacheState.PLAYING;
										}
									}
									else if(activity.audioService.isPaused())
									{
										value = CacheItem.CacheState.PAUSED;
									}
									else
									{
										// Not playing or paused, do nothing.
										
										continue;
									}
									
									activity.audioCacheService.setState(itemUri, value);
									
									result = true;
								}
							}
						}
					}
					else
					{
						// The AudioService is not running.
						
						int count = activity.playlist.size();
						
						// Without a service only the file checks run; items that are neither
						// pinned nor DOWNLOADED, and pinned items whose file is present, are
						// skipped with continue so they do not set the result.
						for(int i = 0; i < count; i++)
						{
							if(isCancelled())
							{
								break;
							}
							
							AudioItem item = activity.playlist.getItem(i);
							
							if(item != null)
							{
								String itemUri = item.uri;
								
								if(activity.audioCacheService.hasItem(itemUri))
								{
									CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
									
									if(cacheItem.pinned)
									{
										boolean cachedFileExists = (
											wifi && 
											activity.audioCacheService != null &&
											cacheItem.fileName != null && 
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()
										);
										
										if(!cachedFileExists)
										{
											activity.audioCacheService.setDownloaded(itemUri, false);
										}
										else
										{
											// The pinned file is present, so nothing changed for
											// this item.
											continue;
										}
									}
									else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean downloaded = (
											wifi && 
											activity.audioCacheService != null &&
											cacheItem.fileName != null && 
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()
										);
										
										if(downloaded)
										{
											activity.audioCacheService.setDownloaded(itemUri, true);
										}
										else
										{
											activity.audioCacheService.setState(itemUri, 
												CacheItem.CacheState.NONE);
										}
									}
									else
									{
										// No cache rule applies to this state, so the item leaves
										// the result untouched.
										continue;
									}
									
									result = true;
								}
							}
						}
					}
				}
				else if(activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
				
				return result;
			}
			
			@Override
			protected final void onPostExecute(Object result)
			{
				Boolean resultValue = (Boolean)result;
				
				// notifyDataSetChanged makes every row rebind and show the new cache states.
				if(!isCancelled() && resultValue)
				{
					if(activity.recyclerView != null)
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
	  
	  /**
	   * Builds share text for one track. A title gets the non-empty parts in the order album,
	   * artist, year in brackets, then the uri when the item has a url: title "Song", album "A",
	   * artist "B", empty year gives "Song (A, B)". Without a title only the uri is used, and a
	   * null item gives an empty part; the result is always passed through the listening_to format
	   * string.
	   */
	  private String describeTrack(AudioItem item)
	  {
		  String result = "";
		  
		  if(item != null)
		  {
			  String title = item.title;
				
				if(title != null && title.length() > 0)
				{
					String album = item.album;
					String artist = item.artist;
					String year = item.year;
					
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasYear = (year != null && year.length() > 0);
					
					// The bracket is added only if at least one of album, artist or year is
					// present, so a bare title stays without "()".
					if(hasAlbum || hasArtist || hasYear)
					{
						title = title.concat(" (");
						
						if(hasAlbum)
						{
							title = title.concat(album);
							
							if(hasArtist)
							{
								title = title.concat(", " + artist);
							}
							
							if(hasYear)
							{
								title = title.concat(", " + year);
							}
						}
						else if(hasArtist)
						{
							title = title.concat(artist);
							
							if(hasYear)
							{
								title = title.concat(", " + year);
							}
						}
						else if(hasYear)
						{
							title = title.concat(year);
						}
						
						title = title.concat(")");
					}
					
					// The uri is separated by a space only when there is text before it.
					if(item.hasUrl())
					{
						if(title.length() > 0)
						{
							title = title.concat(" ");
						}
						
						title = title.concat(item.uri);
					}
					
					result = title;
				}
				else
				{
					// With no title, a non-empty uri stands alone; otherwise result stays empty.
					String uri = item.uri;
					
					if(uri != null && uri.length() > 0)
					{
						result = item.uri;
					}
				}
		  }
		  
		  return getString(R.string.listening_to, result);
	  }
	  
	  /**
	   * Records the request, then either runs setAsRingtone at once when WRITE_EXTERNAL_STORAGE is
	   * already granted, or asks for it. When the system recommends a rationale, a confirm dialog
	   * asks first; the grant result comes back to onRequestPermissionsResult with the same
	   * request code, which then reads pendingPermissionType.
	   */
	  private void requestStoragePermission(int requestCode, int itemIndex)
	  {
	  	permissionRequestCode = requestCode;
	  	pendingPermissionType = itemIndex;
	  	
	  	if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
	  		PackageManager.PERMISSION_GRANTED)
	  	{
	  		// Ask the user for the WRITE_EXTERNAL_STORAGE permission.
	  		
	  		if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
	  		{
	  			// Show an explanation to the user first.
				
	  			String message = getString(R.string.file_save_permission_request);
	  			
	  			// OK asks the system for the permission using the stored code; Cancel falls
	  			// through to the reset so no stale request lingers.
	  			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								case Dialog.BUTTON_POSITIVE:
								{
									// Ask for the WRITE_EXTERNAL_STORAGE permission.
									
									ActivityCompat.requestPermissions(Audio129280.this, 
										new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
									
									break;
								}
								
								case Dialog.BUTTON_NEGATIVE:
								{
									// Fall-through to default on purpose.
								}
								
								default:
								{
									// Reset the values.
					  				
					  				permissionRequestCode = -1;
					  				pendingPermissionType = -1;
					  				
					  				break;
								}
							}
						}
					};
	  			
	  			// Back or a touch outside the dialog also drops the pending request.
	  			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						public final void onCancel(DialogInterface dialog)
						{
			  				// Reset the values.
			  				
			  				permissionRequestCode = -1;
			  				pendingPermissionType = -1;
						}
					};
						
	  			showConfirmDialog(message, dialogListener, cancelListener);
	  		}
	  		else
	  		{
	  			// No explanation is needed, request the permission.
					
	  			ActivityCompat.requestPermissions(this, 
	  				new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					permissionRequestCode);
	  		}
	  	}
	  	else
	  	{
	  		// Already granted: the request code picks the RingtoneManager type and the stored
	  		// index picks the track, then both fields are reset because no result callback will
	  		// follow.
	  		switch(requestCode)
	  		{
	  			case REQUEST_CODE_RINGTONE:
	  			{
	  				setAsRingtone(pendingPermissionType, 
	  					RingtoneManager.TYPE_RINGTONE);
	  				
	  				break;
	  			}
	  			
	  			case REQUEST_CODE_ALARM_SOUND:
	  			{
	  				setAsRingtone(pendingPermissionType, 
	  					RingtoneManager.TYPE_ALARM);
	  				
	  				break;
	  			}
	  			
	  			case REQUEST_CODE_NOTIFICATION_SOUND:
	  			{
	  				setAsRingtone(pendingPermissionType, 
	  					RingtoneManager.TYPE_NOTIFICATION);
	  				
	  				break;
	  			}
	  		}
	  		
	  		// Reset the values.
	  		
	  		permissionRequestCode = -1;
	  		pendingPermissionType = -1;
	  	}
	  }
	  
	  /**
	   * Asks the playlist manager service to load the saved playlist file, passing the maximum age
	   * in milliseconds. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	   * handled by PlaylistManagerReceiver; onCreate passes one day, onRestart passes
	   * DateUtils.DAY_IN_MILLIS.
	   */
	  private void loadPlaylist(long maxAgeMillis)
		{
			Intent serviceIntent = new Intent("com.obvavik.shelat.Audio129280.PlaylistManager.action.LOAD", 
				null, this, Audio129280_PlaylistManager.class);
	    	
	    	// The same file name is used by savePlaylist, expandPlaylist and the PLAY_NOW load
	    	// intent, so all of them read and write one file.
	    	serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio129280_playlist.json");
	    	
    		serviceIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	        
	        startService(serviceIntent);
		}
	  
	  /**
	   * Shows the track info dialog for an item once a lookup finishes. It clears infoTask and
	   * trackInfoItem so that a finished lookup is not saved or restarted, then posts the rest to
	   * the handler, which drops the progress dialog (id 3), fills the trackInfo fields and shows
	   * dialog 2.
	   */
	  private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
		{
			infoTask = null;
			trackInfoItem = null;
			
			if(handler != null)
			{
			handler.post(new Runnable() {
				public final void run() {
					String statusStream = "";
					
					removeDialog(3);
									
					// Stream statistics are shown only for a real result; TrackInfo2.empty() is
					// compared by reference and leads to the plain title with no status text.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String ls = System.getProperty("line.separator");
						
						// A non-empty song title goes under the item title after two line
						// separators, for example "Station" then a blank line then "Song".
						trackInfoTitle = (
							trackInfo.getSongTitle().length() > 0 ? 
								item.title + ls + ls + trackInfo.getSongTitle() : 
								item.title
						);
						
						// One line each for online status, current and unique listeners, peak,
						// maximum and bitrate, joined with the system line separator.
						statusStream = getString(trackInfo.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) + ls + getString(R.string.metadata_current_listeners,
							new Object[] { Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners) }) + ls + 
							
							getString(R.string.metadata_peak_listeners,
							new Object[] { Integer.valueOf(trackInfo.peakListeners) }) + ls + 
							
							getString(R.string.metadata_max_listeners,
							new Object[] { Integer.valueOf(trackInfo.maxListeners) }) + ls +
							
							getString(R.string.metadata_bitrate,
							new Object[] { Integer.valueOf(trackInfo.bitrate) });
					} else {
						trackInfoTitle = item.title;
						statusStream = "";
					}
						
					trackInfoShoutcast = statusStream;
					// Artist, album and year are cleared here; for non-stream items a later
					// runnable posted in onTrackInfo fills them in and rebuilds dialog 2.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
	
					trackInfoDescription = item.description;
					// New content, so the dialog starts at the top rather than at a restored
					// scroll position.
					trackInfoScrollY = 0; // Starting new.
					showingTrackInfo = true;
					
					showDialog(2);
					
					hasNewHtml(item.uri);
				}
			});
			}
		}
	  
	  /**
	   * Shuffle on keeps the current drawable and uses activeColor; sequential and any other mode
	   * reset the shuffle drawable and use inactiveColor.
	   */
	  private void updateShuffleIcon(Playlist.ShuffleMode mode)
		{
			ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
			
			if(shuffleButton != null)
			{
				int color;
				
				switch(mode)
				{
					case SEQUENTIAL:
					{
						shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						color = inactiveColor;
						
						break;
					}
					
					case SHUFFLE:
					{
						color = activeColor;
						
						break;
					}
					
					default:
					{
						shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						color = inactiveColor;
						
						break;
					}
				}
				
				shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	  
	  /**
	   * Applies the mode to the activity's playlist and to the service's playlist, shuffling when
	   * the mode is SHUFFLE, then updates the icon, saves the mode name under PLAYLIST_MODE and
	   * shows the message if one is given.
	   */
	  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
		{
			if(playlist != null)
			{
				playlist.shuffleMode = mode;
				
				if(mode == Playlist.ShuffleMode.SHUFFLE)
				{
					playlist.shuffle();
				}
			}
			
			// The service copy is shuffled only when there is no local playlist or hasSameOrder
			// reports that it differs, which skips a second shuffle when both already agree.
			Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
			
			if(serviceList != null)
			{
				serviceList.shuffleMode = mode;
				
				if(mode == Playlist.ShuffleMode.SHUFFLE && 
					(playlist == null || !serviceList.hasSameOrder(playlist)))
				{
					serviceList.shuffle();
				}
			}
			
			updateShuffleIcon(mode);
			
			// commit() writes synchronously, so getShuffleMode reads the new value right after
			// this call.
			SharedPreferences prefs = getPrefs();
			
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if(editor != null)
				{
					editor.putString("PLAYLIST_MODE", mode.name());
					editor.commit();
				}
			}
			
			// Callers from the options menu pass null, so menu changes are silent while the
			// indicator button shows a toast.
			if(message != null && message.length() > 0)
			{
				showToast(message);
			}
		}
	  
	  /**
	   * OFF uses the plain repeat drawable and inactiveColor, ONE_TRACK the repeat-one drawable
	   * with activeColor, ALL_TRACKS the plain drawable with activeColor; the final setColorFilter
	   * sets the tint used for each mode.
	   */
	  private void updateRepeatIcon(Playlist.RepeatMode mode)
		{
			ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
			
			if(repeatView != null)
			{
				int color;
				
				switch(mode)
				{
					case OFF:
					{
						repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						color = inactiveColor;
						
						break;
					}
					
					case ONE_TRACK:
					{
						repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
						color = activeColor;
						
						break;
					}
					
					case ALL_TRACKS:
					{
						repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
						color = activeColor;
						
						break;
					}
					
					default:
					{
						repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						color = inactiveColor;
						
						break;
					}
				}
				
				repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	  
	  /**
	   * Sends the mode to the service first, then to the local playlist, updates the icon, saves
	   * the mode name under REPEAT_MODE and shows the message if one is given.
	   */
	  private void setRepeatMode(Playlist.RepeatMode mode, String message)
		{
			if(audioService != null)
			{
				audioService.setRepeatMode(mode);
			}
			
			if(playlist != null)
			{
				playlist.repeatMode = mode;
			}
			
			updateRepeatIcon(mode);
			
			SharedPreferences prefs = getPrefs();
			
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if(editor != null)
				{
					editor.putString("REPEAT_MODE", mode.name());
					editor.commit();
				}
			}
			
			if(message != null && message.length() > 0)
			{
				showToast(message);
			}
		}
	  
	  /**
	   * Every entry uses the row position as its item id and the action as its group id, which is
	   * how onContextItemSelected later finds both. The header is the track title when the item
	   * exists, and track info is offered only then.
	   */
	  @Override
	  public final void onCreateItemContextMenu(ContextMenu menu, int position)
		{
			if(playlist != null && playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				
				if(item != null)
				{
					menu.setHeaderTitle(item.title);
					
					// The title header and the track info entry need the item; the other entries
					// are added even when the item is null.
					menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// A ringtone entry is offered only on devices with a phone radio.
				if (ringtoneMenuEnabled && hasPhone()) {
					menu.add(MENU_GROUP_RINGTONE, position, 0, 
						R.string.audio_context_menu_ringtone);
				}
				
				if (notificationMenuEnabled) {
					menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, 
						R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmMenuEnabled) {
					menu.add(MENU_GROUP_ALARM_SOUND, position, 0, 
						R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareMenuEnabled) {
					menu.add(MENU_GROUP_SHARE, position, 0, 
						R.string.audio_context_menu_share);
				}
			}
		}
	  
	  /**
	   * True only for a non-null uri that differs from lastHtml, so a null uri gives false.
	   * Example: after a stream at uri X failed with NO_STATUS_PAGE, lastHtml is X and a new
	   * lookup for X gets false and shows empty info at once.
	   */
	  private boolean hasNewHtml(String html)
		{
			boolean result = false;
			
			if(html != null)
			{
				result = !html.equals(lastHtml);
			}
			
			return result;
		}
	  
	  /**
	   * One click listener serves both buttons and tells them apart by the which argument; cancel
	   * has its own listener.
	   */
	  private void showConfirmDialog(final String message, 
			final DialogInterface.OnClickListener clickListener, 
			final DialogInterface.OnCancelListener cancelListener)
		{
			(new android.support.v7.app.AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
		}
	  
	  /**
	   * Shows exactly one of play or pause. The flag is ANDed with isCurrentPlaylistPlaying, so
	   * while the service holds a different playlist this screen always shows the play button.
	   */
	  private void updatePlayPauseButtons(boolean isPlaying)
		{
			isPlaying = isPlaying && isCurrentPlaylistPlaying();
			
			if(playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			
			if(playButton != null)
			{
				if(isPlaying)
				{
					playButton.setVisibility(ImageView.GONE);
				}
				else
				{
					playButton.setVisibility(ImageView.VISIBLE);
				}
			}
			
			if(pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			
			if(pauseButton != null)
			{
				if(isPlaying)
				{
					pauseButton.setVisibility(ImageView.VISIBLE);
				}
				else
				{
					pauseButton.setVisibility(ImageView.GONE);
				}
			}
		}
	  
	  private void showToast(String text)
		{
			if(text != null && text.length() > 0)
			{
				// The toast is made once with empty text and reused afterwards.
				if(toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				
				if(toast != null)
				{
					toast.setText(text);
					
					toast.show();
				}
			}
		}

	  /**
	   * Explains why system settings must be writable, then on OK opens the system write-settings
	   * screen for this package with request code 50. onActivityResult(50) checks the permission
	   * again and, with the stored code and index, continues into requestStoragePermission.
	   */
	  private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	  {
	  	permissionRequestCode = requestCode;
	  	pendingPermissionType = itemIndex;
	  	
	  	// Show an explanation to the user first.
	  	
	  	String message = getString(R.string.write_settings_permission_request);
	  	
	  	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case Dialog.BUTTON_POSITIVE:
						{
							// Ask for the WRITE_SETTINGS permission.
							
					    	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    	// The package uri names this app so that the settings screen opens
					    	// directly on its switch.
					    	intent.setData(Uri.parse("package:com.obvavik.shelat"));
					    	
					    	startActivityForResult(intent, 50);
							
							break;
						}
						
						case Dialog.BUTTON_NEGATIVE:
						{
							// Fall-through to default on purpose.
						}
						
						default:
						{
							// Reset the values.
			  				
			  				permissionRequestCode = -1;
			  				pendingPermissionType = -1;
			  				
							break;
						}
					}
				}
			};
	  	
	  	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				public final void onCancel(DialogInterface dialog)
				{
	  				// Reset the values.
	  				
	  				permissionRequestCode = -1;
	  				pendingPermissionType = -1;
				}
			};
				
	  	showConfirmDialog(message, dialogListener, cancelListener);
	  }
	  
	  /**
	   * Hands a freshly loaded playlist to the service while keeping its place. If the service's
	   * list differs from the shown one and does not match the new one, the service stays on its
	   * own list. Otherwise the current track index is carried over, the player state is copied,
	   * and the new list is set with start position 0.
	   */
	  private void syncServicePlaylist(Playlist newPlaylist)
		{
			if(audioService != null && newPlaylist != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				
				if(serviceList != null)
				{
					Playlist.prepare();
					
					// When the service holds a list equal to the shown one, the index search is
					// skipped and only the player state is copied.
					if(!serviceList.isEqualTo(playlist))
					{
						if(!serviceList.matches(newPlaylist))
						{
							return;
						}
						
						// Relate the service's current track with the new playlist.
						
						int trackIndex = serviceList.getCurrentIndex();
						
						// The service list's index is used as it stands if it still points at the
						// service's current item; otherwise the new list is searched by item and
						// then by uri. Example: the current item is at 3 in the old list and was
						// not found there, but indexOf finds it at 5 in the new list, so index 5
						// becomes current.
						if(trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), 
							audioService.getCurrentItem()))
						{
							AudioItem currentItem = audioService.getCurrentItem();
							
							if(currentItem != null)
							{
								trackIndex = newPlaylist.indexOf(currentItem);
								
								if(trackIndex == -1)
								{
									trackIndex = newPlaylist.indexOfUri(currentItem.uri);
								}
							}
							else
							{
								trackIndex = -1;
							}
						}
						
						// A -1 or out-of-range index leaves the new list's own current index
						// unchanged.
						if(newPlaylist.isValidIndex(trackIndex))
						{
							newPlaylist.setCurrentIndex(trackIndex);
						}
					}
					
					// Reached only when the service has a list; with no service list the new one
					// is handed over directly.
					newPlaylist.playerState = audioService.getState();
				}
				
				audioService.setPlaylist(newPlaylist);
				audioService.startPosition = 0;
			}
		}
	  
	  private void setTotalTime(final String time)
		{
			if(totalTimeView == null)
			{
				totalTimeView = (TextView)findViewById(R.id.time_total);
			}
			
			if(totalTimeView != null)
			{
				totalTimeView.setText(time);
			}
		}

	  /**
	   * Derives the control colors from the toolbar swatch. A non-white color becomes activeColor;
	   * white means no swatch, so the primary text color of the toolbar theme is used when the
	   * theme attribute resolves. inactiveColor is the theme's secondary text color for
	   * activeColor, or equal to it without a theme. onCreate calls this with white and
	   * onToolbarSwatchReady with the title color.
	   */
	  private void applyToolbarTheme(int newColor) {
			if (newColor != Color.WHITE) {
				activeColor = newColor; // The swatch color.
			} else {
				int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
				
				if (toolbarTheme != 0) {
				 	activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				}
			}
			
			// Default used when the toolbar theme attribute does not resolve.
			inactiveColor = activeColor; // default
			
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0) {
			 	inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
			}
			
			// Play, pause, prev, next, title and both time labels take activeColor; only the
			// shuffle and repeat indicators take inactiveColor.
			ImageView playView = (ImageView)findViewById(R.id.play);
			
			if(playView != null)
			{
				playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
			
			ImageView pauseView = (ImageView)findViewById(R.id.pause);
	
			if(pauseView != null)
			{
				pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
			
			TextView trackTitleView = (TextView)findViewById(R.id.track_title);
			
			if(trackTitleView != null)
			{
				trackTitleView.setTextColor(activeColor);
			}
			
			TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
			
			if(timeCurrentView != null)
			{
				timeCurrentView.setTextColor(activeColor);
			}
			
			ImageView prevView = (ImageView)findViewById(R.id.prev);
			
			if(prevView != null)
			{
				prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
			
			ImageView nextView = (ImageView)findViewById(R.id.next);
	
			if(nextView != null)
			{
				nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
			
			ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
	
			if(shuffleView != null)
			{
				shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
			
			ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
	
			if(repeatView != null)
			{
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
			
			TextView timeTotalView = (TextView)findViewById(R.id.time_total);
	
			if(timeTotalView != null)
			{
				timeTotalView.setTextColor(activeColor);
			}
		}
		
	  /**
	   * Checks in order: external storage mounted, playlist present, index valid, item not a live
	   * stream, and a phone radio when the type is RINGTONE. Each failure shows a long toast and
	   * stops; on success SetRingtoneService receives the item, the playlist folder and the
	   * RingtoneManager type.
	   */
	  private void setAsRingtone(final int position, final int type) {
			if(isExternalStorageMounted()) {
				if(playlist != null) {
					AudioItem selectedItem = playlist.isValidIndex(position) ? 
						playlist.getItem(position) : null;
	
					if(selectedItem != null) {
						if(!selectedItem.type.isLiveStream()) {
							// The item is not a live stream.
	
							if(!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, 
									R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
																
								return;
							}
	
							// The folder is sent with the item, as asset paths elsewhere in this
							// class are formed as folder/uri.
							Intent serviceIntent = new Intent(Audio129280.this, SetRingtoneService.class);
	
							serviceIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", selectedItem);
							serviceIntent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
	
							startService(serviceIntent);
						} else {
							Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
									getTypeName(type)), 
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
						getTypeName(type)), 
					Toast.LENGTH_LONG).show();
			}
		}
		
	  /**
	   * The view is looked up on first use and cached; onStop does not clear this field.
	   */
	  private void setCurrentTime(final String time)
		{
			if(currentTimeView == null)
			{
				currentTimeView = (TextView)findViewById(R.id.time_current);
			}
			
			if(currentTimeView != null)
			{
				currentTimeView.setText(time);
			}
		}
		
	  /**
	   * Makes the position current, hands the playlist to the service and starts a play intent
	   * with that track index. The item is read through the adapter, so if the adapter or the
	   * service is missing only the index changes. When the service is not bound yet it is bound
	   * with the same intent, and the UI refresh waits for onServiceConnected.
	   */
	  private void playTrack(int position) {
			
			if (playlist != null) {
				playlist.setCurrentIndex(position);
			}
			
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			AudioItem item = adapter != null ? 
				adapter.getItem(position) : null;
			
			if(item != null && audioService != null) {
				audioService.setPlaylist(playlist);
				
				audioService.startPosition = 0;
				// Start position 0 and no auto-resume make the chosen track play from its
				// beginning.
				audioService.setAutoResume(false);
				
				Intent serviceIntent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
				
				serviceIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
				
				startService(serviceIntent);
				
				// Clearing the cached title view makes refreshPlaybackUi take the service's
				// now-playing text again.
				titleView = null;
				
				if(!serviceBound) {
					bindRequested = true;
					
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	  
	  /**
	   * Gives "audio_event".
	   */
	  private static String getAnalyticsEventName() {
			return "Audio".toLowerCase() + "_event";
		}
		
	  /**
	   * Maps a RingtoneManager type to its display name; any other type throws
	   * IllegalArgumentException, so callers pass only RINGTONE, NOTIFICATION or ALARM.
	   */
	  private String getTypeName(final int type)
		{
			int resId;
			
			switch(type)
			{
				case RingtoneManager.TYPE_RINGTONE:
				{
					resId = R.string.ringtone;
					
					break;
				}
				
				case RingtoneManager.TYPE_NOTIFICATION:
				{
					resId = R.string.notification_sound;
					
					break;
				}
				
				case RingtoneManager.TYPE_ALARM:
				{
					resId = R.string.alarm_sound;
					
					break;
				}
				
				default:
				{
					throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
				}
			}
			
			return getString(resId);
		}
		
	  /**
	   * statusText is updated before the view lookup, so the text is remembered even when the
	   * title view is not in the layout.
	   */
	  private void setTrackTitle(final String text)
		{
			statusText = text;
			
			if(titleView == null)
			{
				titleView = (TextView)findViewById(R.id.track_title);
			}
			
			if(titleView != null)
			{
				titleView.setText(text);	
			}
		}
	  
	  /**
	   * Builds an empty playlist shell with this screen's id, saved modes and owner class, shares
	   * it through the playlist manager's static slot, then asks the manager to fill it from the
	   * track resource arrays and save the result to the playlist file. The refresh progress is
	   * shown until a PLAYLIST_EXPANDED or ERROR broadcast arrives.
	   */
	  private void expandPlaylist()
		{
			Intent intent = new Intent(
				"com.obvavik.shelat.Audio129280.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio129280_PlaylistManager.class);
			
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			
			builder.id = "Audio129280/playlist_84";
			builder.source = Playlist.PlaylistSource.AUTOMATIC;
			builder.shuffleMode = getShuffleMode();
			builder.repeatMode = getRepeatMode();
			builder.ownerClassName = getClass().getName();
			
			// The shared slot must be filled before startService, because the manager works on
			// this instance.
			Audio129280_PlaylistManager.setSharedPlaylist(builder.build());
			
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio129280_track_files);
			
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio129280_track_titles);
			
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio129280_track_descriptions);
			
			intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio129280_track_types);
			
	    	intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio129280_playlist.json");
	    	
	    	// Saving after expanding lets onCreate and onRestart load the file next time instead
	    	// of expanding again.
	    	intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    	
	    	startService(intent);
	    	
	    	showRefreshAction();
		}
	  
	  /**
	   * Makes the adapter on first use and later only swaps its playlist, restores the scroll
	   * position, then uses up any autoplay request. With autoPlayTrack at 2 and a stopped
	   * service, track 2 plays and autoPlayTrack becomes -1; a pending request with no index plays
	   * track 0. A paused service starts over only when it holds another playlist.
	   */
	  private void refreshList() {
			if(recyclerView == null) {
				return;
			}
	
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, 
					this, this.playlist, R.layout.audio_list_row_audio129280));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	
				if(adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			
			// Runs after the adapter has data so the restored position exists.
			restoreListIndex();
			
			// Without a playlist and a service the autoplay fields stay set, so onServiceConnected
			// can use them later.
			if (playlist != null && audioService != null) {
				if (autoPlayTrack < 0) { 
					if (!autoPlayPending) {
						return; 
					}
					
					boolean currentPlaylist = playlist.matches(
						audioService.getPlaylist());
					
					if(audioService.isStopped()) {
						playTrack(0);
					} else if(audioService.isPaused() && !currentPlaylist) {
						// We are paused, 
						// and the playlist has changed.
						
						playTrack(0);
					}
				} else {
					boolean currentPlaylist = playlist.matches(
						audioService.getPlaylist());
					
					if(audioService.isStopped()) {
						playTrack(autoPlayTrack);
					} else if(audioService.isPaused() && !currentPlaylist) {
						// We are paused, and the playlist has changed.
						
						playTrack(autoPlayTrack);
					}
					
					autoPlayTrack = -1; // We consumed it.
				}
				
				autoPlayPending = false; // We consumed it.
			}
		}
	  
	  /**
	   * Preferences shared under a fixed name for the modes, unlike getPreferences, which is
	   * private to the activity and holds the list position.
	   */
	  private SharedPreferences getPrefs()
		{
			return 
				getSharedPreferences("com.obvavik.shelat.AudioActivity", 
					Context.MODE_PRIVATE);
		}
	 
	  /**
	   * readSavedRepeatMode gives OFF when nothing is stored, so the fallbacks below run only when
	   * getPrefs gives null.
	   */
	  private Playlist.RepeatMode getRepeatMode()
		{
			Playlist.RepeatMode mode = readSavedRepeatMode();
			
			if(mode == null)
			{
				// No previous setting has been saved,
				// so take the value from the playlist
				// or from the current service instance.
				
				if(playlist != null)
				{
					mode = playlist.repeatMode;
				}
				else if(audioService != null)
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
	  
	  private Playlist.ShuffleMode getShuffleMode()
		{
			Playlist.ShuffleMode mode = readSavedShuffleMode();
			
			if(mode == null)
			{
				// No previous setting has been saved,
				// so take the value from the playlist
				// or from the current service instance.
				
				if(playlist != null)
				{
					mode = playlist.shuffleMode;
				}
				else if(audioService != null)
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
	  
	  private Playlist.RepeatMode readSavedRepeatMode()
		{
			Playlist.RepeatMode mode = null;
			
			SharedPreferences prefs = getPrefs();
			
			if(prefs != null)
			{
				// Enum.valueOf throws IllegalArgumentException if the stored string is not a
				// constant name.
				mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", 
						Playlist.RepeatMode.OFF.name()));
			}
			
			return mode;
		}
		
	  private Playlist.ShuffleMode readSavedShuffleMode()
		{
			Playlist.ShuffleMode mode = null;
			
			SharedPreferences prefs = getPrefs();
			
			if(prefs != null)
			{
				mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", 
						Playlist.ShuffleMode.SEQUENTIAL.name()));
			}
			
			return mode;
		}
	  
	  /**
	   * Scrolls back to the first row that saveListState recorded; 0 when none is stored.
	   */
	  private void restoreListIndex()
		{
			SharedPreferences sharedPreferences = 
				getPreferences(MODE_PRIVATE); // Activity's
				
			if(sharedPreferences != null)
			{
				int firstVisibleItem = 
					sharedPreferences.getInt("listIndex", 0);
				
				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(firstVisibleItem);
				}
			}
		}
	  
	  /**
	   * Records the first fully visible row, plus the player state name and current track index
	   * when a playlist exists.
	   */
	  private void saveListState()
		{
			if(layoutManager != null)
			{
				int firstVisibleItem = 
					layoutManager.findFirstCompletelyVisibleItemPosition();
				
				// -1 means no row is fully visible, for example with an empty list, so 0 is stored
				// instead.
				if(firstVisibleItem == -1)
				{
					firstVisibleItem = 0;
				}
				
				SharedPreferences sharedPreferences = 
					getPreferences(MODE_PRIVATE); // Activity's
					
				if(sharedPreferences != null)
				{
					SharedPreferences.Editor editor = 
						sharedPreferences.edit();
					
					if(editor != null)
					{
						editor.putInt("listIndex", firstVisibleItem);
						
						if(playlist != null)
						{
							editor.putString("playerState", 
								playlist.playerState.name());
							
							editor.putInt("currentTrack", 
								playlist.getCurrentIndex());
						}
						
						editor.commit();
					}
				}
			}
		}
	  
	  /**
	   * True whenever the service's playlist matches this screen's playlist, whether the service
	   * is playing, paused or stopped.
	   */
	  private boolean isCurrentPlaylistPlaying()
		{
			return (
				audioService != null && 
				playlist != null &&
				playlist.matches(audioService.getPlaylist())
			);
		}
	  
	  private boolean canWriteSettings()
	  {
	  	boolean result = true;
	  	
	  	// Before API 23 there is no runtime check for writing settings, so writing is treated as
	  	// allowed.
	  	if(Build.VERSION.SDK_INT >= 23)
	  	{
	  		result = Settings.System.canWrite(this);
	  	}
			
	  	return result;
	  }
	  
	  /**
	   * Assumes a phone when the TelephonyManager cannot be obtained; otherwise any phone type
	   * except NONE counts.
	   */
	  private boolean hasPhone()
		{
			boolean phoneAvail = true;
			
			TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(TELEPHONY_SERVICE);
				
			if(telephonyManager != null)
			{
				int value = telephonyManager.getPhoneType();
				
				phoneAvail = (value != TelephonyManager.PHONE_TYPE_NONE);
			}
			
			return phoneAvail;
		}
		
	  private static boolean isExternalStorageMounted()
		{
			boolean result = false;
			
			String state = Environment.getExternalStorageState();
			
			if(Environment.MEDIA_MOUNTED.equals(state))
			{
				result = true;
			}
	    
			return result;
		}
	  
	  /**
	   * Puts the progress view into the refresh entry. If the menu does not exist yet,
	   * progressWhenReady is set and onCreateOptionsMenu calls this again once the entry is found.
	   */
	  private void showRefreshAction() {
			progressWhenReady = false;
			
			if(refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			} else {
				progressWhenReady = true;
			}
		}
		
	  /**
	   * Removes the progress view and any deferred request, so a later menu build does not show
	   * progress again.
	   */
	  private void hideRefreshAction() {
			if(refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
			}
			
			progressWhenReady = false;
		}
	  
		/**
		 * Brings the seek bar, times, title and buttons in line with the service. It looks the
		 * seek bar up again on every call because onStop clears the field. When this playlist is
		 * in the service the bar is enabled and filled; otherwise everything resets to 0:00 and
		 * no_track and the rows redraw.
		 */
		private void refreshPlaybackUi()
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
			
			if(seekBar != null)
			{
				if(audioService != null && isCurrentPlaylistPlaying())
				{
					seekBar.setEnabled(true);
					
					if(audioService.hasTrack())
					{
						seekBar.setMax(audioService.getDuration());
						
						// Only an unknown title view, a missing text or the no_track text is
						// replaced, so an error or other message set by a broadcast stays visible.
						if (titleView == null || 
							(statusText == null || statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						int time = audioService.getPosition();
						
						if(time != -1)
						{
							seekBar.setProgress(time);
							setCurrentTime(TimeFormatter.format(time));
						}
						else
						{
							seekBar.setProgress(0);
							
							setCurrentTime("0:00");
						}
						
						time = audioService.getDuration(); // -1 means undetermined.
						
						setTotalTime(time != -1 ? TimeFormatter.format(time) : "0:00");
						
						// Starts the one-second progressUpdater loop, which ends by itself once
						// playback stops.
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
					else
					{
						seekBar.setProgress(0);
					}
					
					// Replaced on each refresh. Only user drags count; they seek only while this
					// playlist is the service's, and always update the time label.
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if(fromUser && audioService != null)
							{
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
	
						public final void onStartTrackingTouch(SeekBar seekBar)
						{
						}
	
						public final void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});
					
					updatePlayPauseButtons(audioService.isPlaying());
				}
				else
				{
					// Drawn when the service is unbound or plays another playlist.
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					
					updatePlayPauseButtons(false);
	
					setCurrentTime("0:00");
					setTotalTime("0:00");
					setTrackTitle(getString(R.string.no_track));
					
					stopBlinking();
					
					// recyclerView is set in onCreate, before onStart can call this.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	  
	  /**
	   * Hands the current playlist to the manager through the static slot and asks it to write the
	   * playlist file; the PLAYLIST_SAVED answer is ignored.
	   */
	  private void savePlaylist() {
	    	
	    	Intent intent = new Intent("com.obvavik.shelat.Audio129280.PlaylistManager.action.SAVE", 
	    		null, this, Audio129280_PlaylistManager.class);
	    	
	    	intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio129280_playlist.json");
	    	
	    	Audio129280_PlaylistManager.setSharedPlaylist(playlist);
	    	
	    	startService(intent);
	    }

	  /**
	   * Leaves the time text visible, because the last blink may have hidden it.
	   */
	  private void stopBlinking()
		{
			if(blinker != null && currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	
		///=====================================================================================
		///================= Service connections ===============================================
		///=====================================================================================
		
		private ServiceConnection playerConnection = new ServiceConnection()
		{
			// Takes the service from the binder's reference and refreshes the UI, starting the
			// blink if it is paused on this playlist. A service already on a matching playlist
			// gives its instance to the screen, so both share one object; a service with no list
			// receives this one. Then a pending autoplay runs and the indicators are set from the
			// saved modes.
			public final void onServiceConnected(ComponentName name,
				IBinder binder)
			{
				audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
				serviceBound = true;
				
				refreshPlaybackUi();
				
				if(audioService != null && isCurrentPlaylistPlaying())
				{
					if(audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinker != null)
						{
							blinker.start(); // starts blinking the track time text
						}
					}
				}

				if(playlist != null && audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();

					// A non-empty service list that does not match is left alone: the service
					// keeps playing its own playlist.
					if(serviceList != null && serviceList.size() != 0)
					{
						if(playlist.matches(serviceList))
						{
							// The service was playing this playlist,
							// so take over its instance.
							
							playlist = serviceList;
							
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							// Update the list.
							
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

							if(adapter != null)
							{
								adapter.setPlaylist(serviceList);
							}
						}
					}
					else
					{
						// The service does not have a playlist, 
						// so hand it the one that we have.
						
						audioService.setPlaylist(playlist);
						
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
					
					// An explicit index wins over the pending track-0 request, and both are
					// cleared so refreshList does not play again.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						
						autoPlayTrack = -1; // We consumed it.
						autoPlayPending = false;
					}
					else if(autoPlayPending)
					{
						playTrack(0);
						
						autoPlayPending = false; // We consumed it.
					}
				}
				
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}
	
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			public final void onServiceDisconnected(ComponentName name)
			{
				serviceBound = false;
			}
		};
		
		private ServiceConnection cacheConnection = new ServiceConnection()
		{
			// Keeps the cache service and switches it to the named cache file, then requests a
			// merge-and-delete of this screen's own cache file.
			public final void onServiceConnected(ComponentName name,
				IBinder binder)
			{
				audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
				cacheBound = true;
				
				audioCacheService.switchToCache("audio_cache.dat");
				audioCacheService.requestMergeAndDelete("Audio129280_cache.dat");
			}
	
			public final void onServiceDisconnected(ComponentName name)
			{
				// pendingLoader is dropped together with the connection.
				cacheBound = false;
				
				pendingLoader = null;
			}
		};
		
		///=====================================================================================
		///================= Methods overridden from AndromoActivity ===========================
		///=====================================================================================
	
		@Override
		protected boolean getHandleCustomWindowColor()
		{
			return false;
		}
	
		@Override
		protected boolean isDetailActivity()
		{
	        return false;
		}
	
		@Override
		protected boolean isParentReachable()
		{
	        // Uses the shared static checker with the "material" key.
	        return parentChecker.isReachable(this, "material");
		}
	
		@Override
		protected boolean isToolbarEnabled()
		{
			return true;
		}
	
		@Override
		public String[] getParentClassNamesArray()
		{
			return getResources().getStringArray(R.array.activity_000_classes);
		}
	
		@Override
		protected String getActivityTitleForAnalytics()
		{
			return getString(R.string.Audio129280_activity_title);
		}
	
		@Override
		protected void setContentView()
		{
			setContentView(R.layout.audio_main);
		}
		
		@Override
		protected void onToolbarSwatchReady(final int color, final int titleColor)
		{
			// White counts as no swatch, so the controls background is changed only for a real
			// color, while the control tints are always reapplied.
			if (color != Color.WHITE) {
				toolbarColor = color;
				
				LinearLayout musicControls = 
					(LinearLayout)findViewById(R.id.music_controls);
				
				if(musicControls != null)
				{
					musicControls.setBackgroundColor(toolbarColor);
				}
			}

			applyToolbarTheme(titleColor);
		}
		
		@Override
		public void onBackPressed()
		{
			super.onBackPressed();
		}
		
		/**
		 * Handles the options menu; entries not handled here, and the shuffle entries, also go to
		 * super.onOptionsItemSelected.
		 */
		@Override
		public boolean onOptionsItemSelected(final MenuItem item)
		{
			boolean handled = false;
			
			switch(item.getItemId())
			{
				case R.id.goto_current_track:
				{
					Toast.makeText(Audio129280.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					
					handled = true;
					
					break;
				}
				
				case R.id.shuffle_mode_on:
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					
					break;
				}
				
				case R.id.shuffle_mode_off:
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					
					break;
				}
				
				case R.id.repeat_mode_off:
				{
					// Repeat entries count as handled only when a playlist exists.
					if(playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						
						handled = true;
					}
					
					break;
				}
				
				case R.id.repeat_mode_single:
				{
					if(playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						
						handled = true;
					}
					
					break;
				}
				
				case R.id.repeat_mode_all:
				{
					if(playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						
						handled = true;
					}
					
					break;
				}
				
				case R.id.refresh:
				{
					// The scroll position is saved first, so the rebuilt list can return to it.
					saveListState();
					
					expandPlaylist();
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Refresh", "Audio129280");
					
					handled = true;
					
					break;
				}
				
				case R.id.share:
				{
					String shareText = "";
					
					// With a track in the service the share text is its now-playing text plus the
					// track url; otherwise the shown playlist's current track is described, and if
					// nothing is found the app name is used.
					if(audioService != null && audioService.hasTrack())
					{
						String text = audioService.getNowPlayingText();
						
						if(text != null && text.length() > 0 && 
							!text.equals(getString(R.string.no_track)))
						{
							shareText = getString(R.string.listening_to, text);
						}
						
						AudioItem currentItem = audioService.getCurrentItem();
						
						if(currentItem != null && currentItem.hasUrl())
						{
							if(shareText.length() > 0)
							{
								shareText = shareText.concat(" ");
							}
							
							shareText = shareText.concat(currentItem.uri);
						}
					}
					else
					{
						int index = playlist != null ? playlist.getCurrentIndex() : -1;
						
						if(index != -1)
						{
							shareText = describeTrack(playlist.getCurrentItem());
						}
					}
					
					// Fallback text, so the share intent never carries empty text.
					if(shareText.length() == 0)
					{
						shareText = getString(R.string.listening_to, 
							AppUtils.getAppName(this, appNameResId));
					}
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);
					
					handled = true;
					
					break;
				}
				
				// Stops through the service's own stop action; without a service the entry is
				// still handled and does nothing.
				case R.id.stop:
				{
					if(audioService != null)
					{
						Intent serviceIntent = new Intent(audioService.getStopAction(), 
							null, Audio129280.this, audioService.getClass());
						
						startService(serviceIntent);
					}
					
					handled = true;
					
					break;
				}
				
				default:
				{
					break;
				}
			}
			
			if(handled || super.onOptionsItemSelected(item)) // true value must short-circuit
			{
				return true;
			}
			
			return false;
		}
	
		/**
		 * Ticks the submenu entries that match the saved shuffle and repeat modes before the menu
		 * is shown; any repeat mode other than ONE_TRACK and ALL_TRACKS ticks "off".
		 */
		@Override
		public boolean onPrepareOptionsMenu(Menu menu)
		{
			int selectedItemId = 0;
			
			MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
	
			if(shuffleModeMenuItem != null)
			{
				SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
				
				if(shuffleModeSubMenu != null)
				{
					Playlist.ShuffleMode modeValue = getShuffleMode();
					
					selectedItemId = 
						(modeValue == Playlist.ShuffleMode.SEQUENTIAL) ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
					
					MenuItem subMenuItem = shuffleModeSubMenu.findItem(selectedItemId);
					
					if(subMenuItem != null)
					{
						subMenuItem.setChecked(true);
					}
				}
			}
			
			MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
	
			if(repeatModeMenuItem != null)
			{
				SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
				
				if(repeatModeSubMenu != null)
				{
					selectedItemId = R.id.repeat_mode_off; // Default case.
					
					Playlist.RepeatMode mode = getRepeatMode();
					
					switch(mode)
					{
						case ONE_TRACK:
						{
							selectedItemId = R.id.repeat_mode_single;
							
							break;
						}
						
						case ALL_TRACKS:
						{
							selectedItemId = R.id.repeat_mode_all;
							
							break;
						}
						
						default:
						{
							break;
						}
					}
					
					MenuItem subMenuItem = repeatModeSubMenu.findItem(selectedItemId);
					
					if(subMenuItem != null)
					{
						subMenuItem.setChecked(true);
					}
				}
			}
			
			return super.onPrepareOptionsMenu(menu);
		}
		
		/**
		 * Runs setAsRingtone only when the first result is a grant (an empty array means the
		 * request was cancelled). Unknown codes go to super, and the pending fields are reset in
		 * every case.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, 
			String permissions[], int[] grantResults)
		{
			switch(requestCode)
			{
				case REQUEST_CODE_RINGTONE:
				{
					// If request is cancelled, the result arrays are empty.
					
					if(grantResults.length > 0 && 
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsRingtone(pendingPermissionType, 
							RingtoneManager.TYPE_RINGTONE);
					}
					
					break;
				}
				
				case REQUEST_CODE_NOTIFICATION_SOUND:
				{
					// If request is cancelled, the result arrays are empty.
					
					if(grantResults.length > 0 && 
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsRingtone(pendingPermissionType, 
							RingtoneManager.TYPE_NOTIFICATION);
					}
					
					break;
				}
				
				case REQUEST_CODE_ALARM_SOUND:
				{
					// If request is cancelled, the result arrays are empty.
					
					if(grantResults.length > 0 && 
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsRingtone(pendingPermissionType, 
							RingtoneManager.TYPE_ALARM);
					}
					
					break;
				}
				
				default:
				{
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			}
			
			// Reset the values.
			
			permissionRequestCode = -1;
			pendingPermissionType = -1;
		}
		
		/**
		 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; a
		 * request still pending continues with the storage permission, and a refusal drops it.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			if(requestCode == 50)
			{
				if(canWriteSettings())
				{
					if(permissionRequestCode != -1 && pendingPermissionType != -1)
					{
						requestStoragePermission(permissionRequestCode, pendingPermissionType);
					}
				}
				else
				{
					// Reset the values.
					
					permissionRequestCode = -1;
					pendingPermissionType = -1;
				}
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
			super.onRestoreInstanceState(savedInstanceState);
		}
		
		/**
		 * The list position is saved whenever the screen leaves the foreground.
		 */
		@Override
		public void onPause()
		{
			super.onPause();
			
			saveListState();
			
			retainingInstance = false;
		}
		
		@Override
		public void onDelayedAdLoad()
		{
			super.onDelayedAdLoad();
			
			AdManager.loadContentAd(this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));
		}
		
		/**
		 * Marks that the instance is being retained across a configuration change; onPause clears
		 * the mark.
		 */
		@Override
		public Object onRetainCustomNonConfigurationInstance()
		{
			retainingInstance = true;
			return super.onRetainCustomNonConfigurationInstance();
		}
		
		@Override
		public void onResume()
		{
			super.onResume();
		}

		@Override
		protected void onUserLeaveHint()
		{
		}
	
		/**
		 * Saves the pending permission request, the track info lookup and dialog content, the
		 * refresh flags and the title text, under keys that onCreate reads back.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putInt("PendingPermissionType", pendingPermissionType);
			outState.putInt("PermissionRequestCode", permissionRequestCode);
			
			if(trackInfoItem != null)
			{
				outState.putParcelable("GettingTrackInfo", trackInfoItem);
			}
			
			outState.putString("LastBad7Html", lastHtml);
			
			outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
			// The scroll offset is read from the dialog only while it is shown; otherwise the last
			// stored value is kept in the field.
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
			
			outState.putBoolean("StartProgressWhenActionReady", 
				progressWhenReady);
			
			outState.putBoolean("NeedRefreshAction", needRefresh);
			
			outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
			
			outState.putString("StatusText", statusText);
		}
	
		/**
		 * Binds the audio and cache services once, guarded by the two bind flags, registers the
		 * three local receivers if they are not registered, then refreshes the playback UI.
		 * localBroadcastManager is set in onCreate, which always runs before onStart.
		 */
		@Override
		public void onStart()
		{
			super.onStart();
			
			// Read fresh here because the preference can change while the screen is stopped.
			playerType = PodcastPreferences.getPlayerType(this);
			
			if(!serviceBound && !bindRequested)
			{
				bindRequested = true;
				
				Intent serviceIntent = new Intent("com.obvavik.shelat.audio.action.START", 
					null, this, AudioService.class);
				
				serviceIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				// The cache service is bound together with the audio service, and onStop unbinds
				// both together.
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
			
			// Each receiver field is null exactly when it is unregistered, so repeated onStart
			// calls do not register it twice.
			if(audioServiceReceiver == null)
			{
				IntentFilter audioFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
				
				audioFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
				audioFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
				audioFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
				audioFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
				
				audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
				
				audioServiceReceiver = new AudioServiceReceiver();
				
				if(audioServiceReceiver != null)
				{
					localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
				}
			}
			
			if(ringtoneReceiver == null)
			{
				IntentFilter ringtoneFilter = new IntentFilter(
					"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
				
				ringtoneFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
				
				ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
				
				ringtoneReceiver = new SetRingtoneReceiver();
				
				if(ringtoneReceiver != null)
				{
					localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
				}
			}
			
			if(playlistReceiver == null)
			{
				IntentFilter playlistFilter = new IntentFilter(
					"com.obvavik.shelat.Audio129280.PlaylistManager.broadcast.PLAYLIST_LOADED");
				
				playlistFilter.addAction("com.obvavik.shelat.Audio129280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				playlistFilter.addAction("com.obvavik.shelat.Audio129280.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistFilter.addAction("com.obvavik.shelat.Audio129280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				playlistFilter.addAction("com.obvavik.shelat.Audio129280.PlaylistManager.broadcast.ERROR");
				
				playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
				
				playlistReceiver = new PlaylistManagerReceiver();
				
				if(playlistReceiver != null)
				{
					localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
				}
			}
			
			// Draws the controls at once, before any service connection has completed.
			refreshPlaybackUi();
		}
		
		/**
		 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
		 * the cache sync, unbinds both services, unregisters the receivers and drops cached views
		 * so onStart finds them again.
		 */
		@Override
		public void onStop()
		{
			super.onStop();
			
			if(playlistExpandable)
			{
				// The playlist can be expanded;
				// save it to disk.
				
				if (!Audio129280_PlaylistManager.isSavingOrExpanding(this)) {
					savePlaylist();
				}
			}
			
			if(cacheSyncTask != null)
			{
				cacheSyncTask.cancel(true);
				cacheSyncTask = null;
			}
			
			// Both connections were bound in the same onStart, so both are unbound here.
			if(serviceBound || bindRequested)
			{
				unbindService(playerConnection);
				unbindService(cacheConnection);
				cacheBound = false;
				
				serviceBound = false;
				bindRequested = false;
			}
			
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.unregisterReceiver(audioServiceReceiver);
				
				audioServiceReceiver = null;
			}
			
			if(ringtoneReceiver != null)
			{
				localBroadcastManager.unregisterReceiver(ringtoneReceiver);
				
				ringtoneReceiver = null;
			}
			
			if(playlistReceiver != null)
			{
				localBroadcastManager.unregisterReceiver(playlistReceiver);
				
				playlistReceiver = null;
			}

			// The title view and seek bar are found again on the next refresh.
			titleView = null;
			
			seekBar = null;
			
			hideRefreshAction();
		}
	  
		/**
		 * For an expandable playlist, the manager's saved status picks the path: EXPANDED expands
		 * again, SAVED loads the file if it is at most one day old (86,400,000 ms); any other
		 * status does nothing.
		 */
		@Override
		protected void onRestart()
		{
			super.onRestart();
			
			if(playlistExpandable)
			{
				AdManager.refresh();
				PlaylistStatus status = Audio129280_PlaylistManager.readStatus(this);
				
				if (status == PlaylistStatus.EXPANDED) {
					expandPlaylist();
				}
				else if (status == PlaylistStatus.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS); // one day
				}
			}
		}
		
		@Override
		protected String getActivityTypeForAnalytics()
		{
			return "Audio";
		}
		///=====================================================================================
		///================= PlaylistAdapter.ItemClickListener =================================
		///=====================================================================================
	
		@Override
		public final void onItemClick(int position)
		{
			// Negative positions (for example a row that is no longer bound) are ignored.
			if (position < 0) {
				return;
			}
			
			playTrack(position);
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio129280");
		}
		
		///=====================================================================================
		///================= Nested classes ====================================================
		///=====================================================================================
		
	  public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		  /**
		   * Receives nothing; it has no registration in this class.
		   */
		  @Override
		  public void onReceive(Context context, Intent intent) {
		  }
		}
	  
	  /**
	   * Updates the controls from AudioService broadcasts. Every broadcast is ignored while the
	   * service holds another playlist, so one screen does not show another screen's playback.
	   */
	  public class AudioServiceReceiver extends BroadcastReceiver
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				
				if(!isCurrentPlaylistPlaying())
				{
					return;
				}
				
				if("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
				{
					String stateValue = 
						intent.getStringExtra("com.obvavik.shelat.extra.STATE");
					
					intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
	
					// Preparing shows the now-playing text and the pause button with progress at
					// 0; Playing does a full refresh, which restarts the progress loop; Paused
					// starts the blink; Stopped resets progress and clears the title unless it
					// already says no_track.
					switch(AudioService.PlaybackState.valueOf(stateValue))
					{
						case Preparing:
						{
							if(audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							
							updatePlayPauseButtons(true);
							
							stopBlinking();
							
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							
							setCurrentTime("0:00");
							
							break;
						}
						
						case Playing:
						{
							refreshPlaybackUi();
							
							updatePlayPauseButtons(true);
							
							stopBlinking();
							
							break;
						}
						
						case Paused:
						{
							updatePlayPauseButtons(false);
							
							if(blinker != null)
							{
								blinker.start();
							}
							
							break;
						}
						
						case Stopped:
						{
							if(seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							
							setCurrentTime("0:00");
							
							updatePlayPauseButtons(false); // Stopped
							
							stopBlinking();
							
							// Example: a title showing a track name becomes ""; a title showing
							// no_track is left as it is.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							
							break;
						}
						
						default:
						{
							break;
						}
					}
					
					// Rows redraw after any state change so each row can show its play state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					
					return;
				}
				
				// The seek bar and time label jump to the reported position, 0 when the extra is
				// missing.
				if("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						int seekPositionValue = 
							intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(seekPositionValue);
						
						setCurrentTime(TimeFormatter.format(seekPositionValue));
					}
					
					return;
				}
				
				if("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = 
						intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
					
					// An empty or missing text becomes no_track. A non-empty text arriving while
					// the service is stopped and the title shows something other than no_track is
					// blanked instead of shown.
					if (!(text == null || text.length() == 0)) {
						if (audioService != null && 
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					
					setTrackTitle(text);
					
					return;
				}
				
				// Track changes are followed through the state and text broadcasts instead.
				if("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action))
				{
					return;
				}
				
				// The error text replaces the title; a missing message leaves the title as it is.
				if("com.obvavik.shelat.broadcast.ERROR".equals(action))
				{
					String errorMessage = 
						intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
					
					if(errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
					
					return;
				}
			}
		}
	
		/**
		 * Handles playlist manager answers: loaded and expanded lists replace the shown one, a
		 * failed load starts an expansion, and an expansion error removes the refresh progress.
		 */
		public class PlaylistManagerReceiver extends BroadcastReceiver
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				
				if("com.obvavik.shelat.Audio129280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
					// Computed before playlist is replaced, so it compares against the list shown
					// until now: true when the service has no list or its list matches that one.
					boolean autoPlay = (
						audioService != null && 
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
					
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					
					// The loaded list takes the saved repeat and shuffle modes, not the ones
					// stored in the file.
					Playlist newPlaylist = Audio129280_PlaylistManager.getSharedPlaylist();
					
					if(newPlaylist != null)
					{
						playlist = newPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						
						// Syncing before refreshList lets the service keep its current track in
						// the new list.
						syncServicePlaylist(playlist);
						
						refreshList();
						
						updateShuffleIcon(getShuffleMode());
						updateRepeatIcon(getRepeatMode());
						
						// Written back at once so the file holds the list with the current modes.
						savePlaylist();

						// When the service had no list or was on this one, it is given the new
						// instance with start position 0.
						if(autoPlay)
						{
							audioService.setPlaylist(playlist);
							
							audioService.startPosition = 0;
						}
						
						refreshPlaybackUi();
						
						// Start blinking the track time text,
						// if the service is in the Paused state.
		
						if(audioService != null && isCurrentPlaylistPlaying())
						{
							if(audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if(blinker != null)
								{
									blinker.start(); // starts blinking the track time text
								}
							}
						}
					}
					
					return;
				}
				
				// No saved file, or one older than the requested age, so the list is rebuilt from
				// resources.
				if("com.obvavik.shelat.Audio129280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// Expand it.
					
					expandPlaylist();
					
					return;
				}
				
				// Same handover as PLAYLIST_LOADED, without the save, since the expansion was
				// asked to save already, and it ends the refresh progress.
				if("com.obvavik.shelat.Audio129280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
					boolean autoPlay = (
						audioService != null && 
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
					
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					
					Playlist newPlaylist = Audio129280_PlaylistManager.getSharedPlaylist();
					
					if(newPlaylist != null)
					{
						playlist = newPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						
						syncServicePlaylist(playlist);
						
						refreshList();
						
						updateShuffleIcon(getShuffleMode());
						updateRepeatIcon(getRepeatMode());
					
						if(autoPlay)
						{
							audioService.setPlaylist(playlist);
							
							audioService.startPosition = 0;
						}
					}
					
					hideRefreshAction();
					
					return;
				}
				
				if("com.obvavik.shelat.Audio129280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
					return;
				}
				
				if("com.obvavik.shelat.Audio129280.PlaylistManager.broadcast.ERROR".equals(action))
				{
					String stateValue = 
						intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
					
					if(stateValue != null)
					{
						// PlaylistStatus.valueOf throws IllegalArgumentException if the status
						// string is not a constant name.
						PlaylistStatus status = PlaylistStatus.valueOf(stateValue);
						
						switch(status)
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
					
					return;
				}
			}
		}
	
		/**
		 * Both ringtone service answers are received and dropped without UI changes.
		 */
		public class SetRingtoneReceiver extends BroadcastReceiver
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				
				if("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action))
				{
					return;
				}
				
				if("com.obvavik.shelat.SetRingtoneService.ERROR".equals(action))
				{
					return;
				}
			}
		}

		/**
		 * The item id is the playlist position set in onCreateItemContextMenu and the group id is
		 * the action. Track info is checked first; the sound entries go through the write-settings
		 * and storage permissions; the cache entries call the bound cache service or, when it is
		 * not bound, start it with an intent.
		 */
		@Override
		public boolean onContextItemSelected(MenuItem item)
		{
			int itemId = item.getItemId();
			
			// -1 means the item carries no position, so it cannot be a playlist entry.
			if(itemId == -1)
			{
				return super.onContextItemSelected(item);
			}
			
			int groupId = item.getGroupId();
			
			if(groupId == MENU_GROUP_TRACK_INFO)
			{
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					
					if(selectedItem != null)
					{
						trackInfoItem = selectedItem;
						
						// Shows the progress dialog; its onPrepareDialog starts the lookup for
						// trackInfoItem.
						showDialog(3);
					}
				}
				
				return true;
			}
			
			switch(groupId)
			{
				case MENU_GROUP_RINGTONE:
				{
					if(ringtoneMenuEnabled)
					{
						// Write-settings permission comes first; only when it is held is the
						// storage permission requested, otherwise onActivityResult continues the
						// chain.
						if(canWriteSettings())
						{
							requestStoragePermission(REQUEST_CODE_RINGTONE, itemId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, itemId);
						}
					}
					
					break;
				}
				
				case MENU_GROUP_NOTIFICATION_SOUND:
				{
					if(notificationMenuEnabled)
					{
						if(canWriteSettings())
						{
							requestStoragePermission(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
						}
					}
					
					break;
				}
				
				case MENU_GROUP_ALARM_SOUND:
				{
					if(alarmMenuEnabled)
					{
						if(canWriteSettings())
						{
							requestStoragePermission(REQUEST_CODE_ALARM_SOUND, itemId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, itemId);
						}
					}
					
					break;
				}
				
				// The selected track is shared through a plain-text ACTION_SEND intent, with the
				// app name as a fallback.
				case MENU_GROUP_SHARE:
				{
					if(shareMenuEnabled)
					{
						Intent intent = null;
						
						if(playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(itemId);
							
							if(selectedItem != null)
							{
								String shareText = describeTrack(selectedItem);
								
								if(shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, 
										AppUtils.getAppName(this, appNameResId));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if(intent != null)
						{
							startActivity(intent);
						}
					}
					
					break;
				}
				
				// Prepares a play intent for after the download and asks the cache to download the
				// track and then fire it. Only downloadable tracks that are not live streams
				// qualify.
				case MENU_GROUP_PLAY_NOW:
				{
					if(playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						
						if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from IdGenerator,
							// because Android reuses an existing PendingIntent that has the same
							// request code and an equal intent.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = selectedItem.title;
							
							Intent playIntent = new Intent("com.obvavik.shelat.audio.action.PLAY", 
								null, this, AudioService.class);
							
							playIntent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
							
							if(currentPlaylist != null)
							{
								playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", 
								Audio129280_PlaylistManager.getActionPrefix());
							
							if(title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.obvavik.shelat.extra.TITLE", title);
							}
							
							// The play intent carries a pending load intent for the playlist file,
							// to be sent with the play request.
							Intent loadIntent = Audio129280_PlaylistManager.createLoadIntent(this, 
								"Audio129280_playlist.json");
							
							playIntent.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							
							// Flags 0 keeps any existing PendingIntent for this code and intent; a
							// fresh code makes that one new.
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							
							if(playPendingIntent != null)
							{
								// With the cache service bound the call is direct; otherwise an
								// explicit DOWNLOAD intent with AUTOPLAY true carries the same
								// play intent.
								if(audioCacheService != null)
								{
									audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
									
									downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", playPendingIntent);
									
									startService(downloadIntent);
								}
								
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio129280");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();
							}
						}
					}
					
					break;
				}
				
				// Downloads without playing afterwards: AUTOPLAY false when started by intent, the
				// plain download call when bound.
				case MENU_GROUP_PLAY_LATER:
				{
					if(playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						
						if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							if(audioCacheService == null)
							{
								Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
								
								downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
								
								startService(downloadIntent);
							}
							else
							{
								audioCacheService.download(selectedItem.uri);
							}
						}
					}
					
					break;
				}
				
				// Cancelling needs the bound cache service; nothing happens without it.
				case MENU_GROUP_CANCEL:
				{
					if(playlist != null && audioCacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						
						if(selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					
					break;
				}
				
				// Resume and play both restart through playTrack, with start position 0.
				case MENU_GROUP_PLAY:
				case MENU_GROUP_RESUME:
				{
					playTrack(itemId);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio129280");
					
					break;
				}
				
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				case MENU_GROUP_PAUSE:
				{
					if(audioService != null && playlist != null && 
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						startService(new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass()));
					}
					
					break;
				}
				
				case MENU_GROUP_STOP:
				{
					if(audioService != null && playlist != null && 
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						startService(new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass()));
					}
					
					break;
				}
				
				case MENU_GROUP_RESET:
				{
					if(audioService != null && playlist != null)
					{
						boolean changed = false;
						
						// For the current track, the service also seeks to 0; for any other track
						// only the saved progress is cleared, and only with the cache service
						// bound.
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							
							if(audioCacheService != null)
							{
								// The saved position is keyed by the track's uri. Resetting
								// it makes the track start from 0 next time. For the current track
								// the service also seeks to 0.
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
							
							changed = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							
							changed = true;
						}
						
						// Rows redraw only when a progress or position was actually reset.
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
				}
				
				// Deletes the cached download for the track, directly or through a DELETE intent
				// when the cache service is not bound.
				case MENU_GROUP_REMOVE:
				{
					if(playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						
						if(selectedItem != null)
						{
							if(audioCacheService == null)
							{
								Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
								
								deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", selectedItem.uri);
								
								startService(deleteIntent);
							}
							else
							{
								audioCacheService.deleteDownload(selectedItem.uri);
							}
						}
					}
					
					break;
				}
				
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			
			return true;
		}

		/**
		 * Dialog 2 is the track info view and dialog 3 the indeterminate lookup progress; other
		 * ids go to super.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog;
			
			switch(id) {
				case 2:
				{
					// The inflated view is kept so that onPrepareDialog and onSaveInstanceState
					// can reach its text views and scroll view.
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Both closing paths clear showingTrackInfo, so the dialog is not shown
						// again after a recreation.
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
						
					});
					
					dialog = builder.create();
	
					break;
				}
				
				case 3:
				{
					final ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling stops the lookup task and removes the dialog, so the next
					// showDialog(3) creates it again and runs onPrepareDialog, which starts a new
					// lookup.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;
								
							 	removeDialog(3);
							}	 
						}
					});
					
					break;
				}
				default: {
					dialog = super.onCreateDialog(id);
					
					break;
				}
			}
			
			return dialog;
		}
		
		/**
		 * Fills dialog 2 from the trackInfo fields, or starts the lookup for dialog 3.
		 */
		@Override
		protected void onPrepareDialog(int id, Dialog dialog) {
			super.onPrepareDialog(id, dialog);
			
			switch (id) {
				case 2: {
					// Each section (artist, album, year, stream status, description) has a
					// heading, a divider line and a text view; all three are shown for non-empty
					// text and hidden otherwise.
					if(showingTrackInfo && trackInfoView != null) {
						TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
						
						if (titleText != null) {
							// An empty title falls back to the track_has_no_title text.
							titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
								trackInfoTitle :
								getString(R.string.track_has_no_title)
							);
						}
						
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						
						TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
	
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
	
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
	
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
	
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}
						
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						
						TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
						
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
	
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
	
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
	
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
	
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}
						
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						
						TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
						
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
	
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
	
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
	
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
	
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}
						
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						
						TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
	
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
	
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
	
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
	
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}
						
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						
						TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
						
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
	
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
	
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
							} else {
								// Without a description text view the rest of the preparation,
								// including the scroll restore, is skipped.
								return;
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
	
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
	
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
							
							// An empty description ends the preparation here, so the scroll
							// position is restored only when a description is shown.
							break;
						}
						
						// Restore the previous scroll position of the track info.
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if(scrollView != null) {
							// Posted so the scroll runs after layout, when the content height is
							// known.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
					
					break;
				}
				// Starts a lookup for trackInfoItem each time dialog 3 is prepared. Live streams
				// use StreamInfoTask2 for status data; other items read tags with AssetInfoTask or
				// StreamInfoTask. A missing item removes the dialog and shows a toast.
				case 3: {
					final AudioItem item = trackInfoItem;
					
					if (item != null) {
						if (item.type.isLiveStream()) {
							// A stream that already failed at this uri gets the empty result at
							// once instead of a new download.
							if (!hasNewHtml(item.uri)) {
								showTrackInfo(item, TrackInfo2.empty());
								
								break;
							}
							
							trackInfoItem = item;
							
							Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
								public final void onDownloaded(TrackInfo2 trackInfo) {
									showTrackInfo(item, trackInfo);
								}
								
								public final void onError(String url, int code) {
									// Only these two error codes mark the uri as failing; other
									// errors record nothing.
									if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
										lastHtml = url;
									}
								}};
							
							// Held in infoTask so the progress dialog's cancel and onDestroy can
							// cancel it.
							StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
							
							infoTask = streamTask;
							
							streamTask.execute(new String [] { item.uri });
								
							break;
						} else {
							trackInfoItem = item;
							
							// The first call shows the dialog with title and description only;
							// artist, album and year follow in the posted runnable.
							TrackInfoCallback listener = new TrackInfoCallback() {
								public final void onTrackInfo(TrackInfo trackInfo) {
									showTrackInfo(item, TrackInfo2.empty());
									// Posted after showTrackInfo's runnable, which clears these fields;
									// dialog 2 is made again from them.
									if (trackInfo != null) {
										handler.post(new Runnable() {
											public final void run() {
												trackInfoArtist = trackInfo.artist;
												trackInfoAlbum = trackInfo.album;
												trackInfoYear = trackInfo.year;
												removeDialog(2);
												showDialog(2);
											}});
									}
								}}
							;
							
							// Asset tracks are opened with an AssetFileDescriptor; the uri gets
							// the playlist folder as a prefix, for example folder "audio" and uri
							// "a.mp3" give "audio/a.mp3".
							if (item.isAsset()) {
								AssetInfoTask assetTask = new AssetInfoTask(listener);
								
								infoTask = assetTask;
								
								try {
									String uri = item.uri;
									String folder = playlist != null ? playlist.folder : null;
									
									if(folder != null && !"".equals(folder))
									{
										uri = folder.concat("/").concat(uri);
									}
									
									assetTask.execute(
										new AssetFileDescriptor [] { getAssets().openFd(uri) });
								} catch(IOException e) {
									// An unreadable asset still ends the progress: the task and
									// item are dropped and the dialog shows with empty info.
									e.printStackTrace();
									
									infoTask = null;
									trackInfoItem = null;
									
									if(handler != null)
									{
										handler.post(new Runnable() {
											public final void run() {
												showTrackInfo(item, TrackInfo2.empty());
											}});
									}
								}
								
								break;
							} else {
								// Non-asset items have their tags read from the uri.
								StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
								
								infoTask = streamInfoTask;
								
								streamInfoTask.execute(
									new String [] { item.uri });
								
								break;
							}
						}
					} else {
						// Posted so the dialog is removed after onPrepareDialog has returned.
						if(handler != null)
						{
							handler.post(new Runnable() {
								public final void run() {
									removeDialog(3);
									Toast.makeText(Audio129280.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}});
						}
						
						break;
					}
				}
			}
		}
		
		/**
		 * Handles the player controls. Play, pause and stop go to the service as action intents;
		 * prev and next do the same only while this playlist is the service's, and otherwise just
		 * move the local current index and redraw.
		 */
		@Override
		public void onClick(View v) {
			if(v == null)
			{
				return;
			}
			
			int id = v.getId();
			
			switch(id)
			{
				case R.id.play:
				{
					if(audioService != null)
					{
						// The service gets this screen's playlist before the play intent, so play
						// always starts this list at its current index, or 0 with no playlist.
						audioService.setPlaylist(playlist);
						
						audioService.startPosition = 0;
		
						Intent intent = new Intent(audioService.getPlayAction(), 
							null, this, audioService.getClass());
						
						intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0); // audio
						
						startService(intent);
		
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio129280");
					}
					
					break;
				}
				
				case R.id.pause:
				{
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass()); // explicit
		
						startService(intent);
					}
					
					break;
				}
				
				case R.id.stop:
				{
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass());
		
						startService(intent);
					}
					
					break;
				}
				
				case R.id.prev:
				{
					if(isCurrentPlaylistPlaying())
					{
						Intent intent = new Intent(audioService.getPrevAction(), 
							null, this, audioService.getClass());
						
						startService(intent);
					}
					else
					{
						// Only move the current track index of the playlist.
						
						if(playlist != null)
						{
							// Only the highlighted row changes; nothing starts playing.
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
					
					break;
				}
				
				case R.id.next:
				{
					if(isCurrentPlaylistPlaying())
					{
						Intent intent = new Intent(audioService.getNextAction(), 
							null, this, audioService.getClass());
						
						startService(intent);
					}
					else
					{
						// Only move the current track index of the playlist.
						
						if(playlist != null)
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
					
					break;
				}
				
				// Toggles between SEQUENTIAL and SHUFFLE from the saved mode and shows a toast
				// with the new state.
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					
					if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) 
					{
						shuffleMode = Playlist.ShuffleMode.SHUFFLE; 
						
						setShuffleMode(shuffleMode, 
							getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; 
						
						setShuffleMode(shuffleMode, 
							getString(R.string.audio_shuffle_is_off));
					}
					
					break;
				}
				
				case R.id.indicator_repeat:
				{
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
					// step.
					Playlist.RepeatMode repeatMode = (getRepeatMode());
					
					switch(repeatMode)
					{
						case OFF:
						{
							repeatMode = Playlist.RepeatMode.ONE_TRACK; 
							
							setRepeatMode(repeatMode, 
								getString(R.string.repeating_current_song));
							
							break;
						}
						
						case ONE_TRACK: 
						{
							repeatMode = Playlist.RepeatMode.ALL_TRACKS; 
							
							setRepeatMode(repeatMode, 
								getString(R.string.repeating_all_songs));
							
							break;
						}
						
						case ALL_TRACKS:
						{
							repeatMode = Playlist.RepeatMode.OFF; 
							
							setRepeatMode(repeatMode, 
								getString(R.string.repeat_is_off));
							
							break;
						}
						
						default:
						{
							break;
						}
					}
					
					break;
				}
			}
		}
	  
		/**
		 * Sets up the view, restores saved state, reads an autoplay index from the launch intent,
		 * then gets a playlist: an expandable one is loaded through the playlist manager, a fixed
		 * one is built from resources at once. If the manager is already busy, no new request is
		 * started.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			boolean isLocal = false;
			boolean isRetained = false;
			
			super.onCreate(savedInstanceState);
			
			// Must be set before onStart registers the receivers with it.
			localBroadcastManager = LocalBroadcastManager.getInstance(this);
			
			setToolbarTitle(R.string.Audio129280_activity_title);

			// The controls layout is inflated into the stub, and the stub is hidden if inflation
			// gives no view.
			ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
			
			if(stub != null)
			{
				stub.setLayoutResource(R.layout.music_controls);
				// ViewStub.setInflatedId(-1), which is View.NO_ID, lets the inflated view keep its
				// own id.
				stub.setInflatedId(-1);
				
				View view = stub.inflate();
				
				if(view == null)
				{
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
			
			ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
			
			if(shuffleButton != null)
			{
				shuffleButton.setOnClickListener(this);
			}
			
			ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
			
			if(repeatButton != null)
			{
				repeatButton.setOnClickListener(this);
			}
			
			// The list uses fixed-size rows and a vertical LinearLayoutManager; saveListState and
			// restoreListIndex go through layoutManager.
			recyclerView = (RecyclerView)findViewById(R.id.recycler);
			
			recyclerView.setHasFixedSize(true);
	
			layoutManager = new LinearLayoutManager(this);
			
			recyclerView.setLayoutManager(layoutManager);
			
			if (appNameResId == -1) {
				appNameResId = AppUtils.getAppNameResId(this);
			}
			
			// Restores what onSaveInstanceState stored; isLocal records that the expansion flags
			// came from saved state.
			if(savedInstanceState != null)
			{
				pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
				permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
				// isRetained starts as the restored showingTrackInfo and becomes true as well when
				// a lookup was in progress.
				isRetained = 
					showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
				
				lastHtml = savedInstanceState.getString("LastBad7Html");
				
				trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
				
				if(trackInfoItem != null)
				{
					isRetained = true;
				}
				
				trackInfoTitle = 
					savedInstanceState.getString("TrackInfoTitle");
				
				trackInfoAlbum = 
					savedInstanceState.getString("TrackInfoAlbum");
				
				trackInfoArtist = 
					savedInstanceState.getString("TrackInfoArtist");
				
				trackInfoYear = 
					savedInstanceState.getString("TrackInfoYear");
				
				trackInfoShoutcast = 
					savedInstanceState.getString("TrackInfoShoutcast");
				
				trackInfoDescription = 
					savedInstanceState.getString("TrackInfoDescription");
	
				trackInfoScrollY = 
					savedInstanceState.getInt("TrackInfoScrollY", 0);
				
				statusText = savedInstanceState.getString("StatusText");
				
				// The title is shown at once so the screen does not flash no_track before the
				// service connects.
				if(statusText != null)
				{
					setTrackTitle(statusText);
				}
				
				progressWhenReady = 
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
				
				needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
				
				playlistExpandable = 
					savedInstanceState.getBoolean("PlaylistIsExpandable");
				
				isLocal = true;
			}
			
			Intent intent = getIntent();
			
			if(intent != null)
			{
				// Read only on a fresh start, so a recreation does not play the track again.
				autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
				
				intent.getBooleanExtra("fromNotification", false);
			}
	
			autoPlayPending = false; // default value
			
			// When the manager is loading or expanding, its broadcast will deliver the list, so no
			// new request is made.
			if(!Audio129280_PlaylistManager.isLoadingOrExpanding(this))
			{
				playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio129280_track_types, R.array.Audio129280_track_files);
				
				if(playlistExpandable)
				{
					// A fresh start loads a saved list up to one day old (1000 * 60 * 60 * 24 =
					// 86,400,000 ms); while track info is shown or a lookup is retained, 0 is
					// passed instead.
					needRefresh = true;
					
					// Load the playlist.
					
					loadPlaylist(!showingTrackInfo && !isRetained ? 
						1000L * 60L * 60L * 24L : 0L);
				}
				else
				{
					// A fixed list is built here from the four resource arrays with the saved
					// modes and shown straight away.
					Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		
					builder.id = "Audio129280/playlist_84";
					
					builder = builder.fromResources(this, 
						R.array.Audio129280_track_files, 
						R.array.Audio129280_track_titles, R.array.Audio129280_track_descriptions,
						R.array.Audio129280_track_types);
						
					builder.source = Playlist.PlaylistSource.AUTOMATIC;
						
					builder.shuffleMode = 
						getShuffleMode();
					
					builder.repeatMode = 
						getRepeatMode();
					
					builder.ownerClassName = getClass().getName();
					
					playlist = 
						builder.build();
					
					refreshList();
				}
			}
			else
			{
				// Without saved state the flags are computed from the resources; with saved state
				// the restored values stay.
				if(!isLocal)
				{
					// Default value.
			
					needRefresh = 
						playlistExpandable = Playlist.isExpandable(this, 
							R.array.Audio129280_track_types, R.array.Audio129280_track_files);
				}
				
				// An expansion already running shows its progress, deferred until the menu exists
				// if needed.
				if(Audio129280_PlaylistManager.isExpanding(this))
				{
					showRefreshAction();
				}
			}
	
			// Volume keys adjust the music stream while this screen is in front.
			setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
			
			AdManager.loadContentAd(this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));
			
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			
	    if(display != null)
	    {
	    	displayRotation = display.getRotation();
	    }
	    
	    // Starts with white, which means "no swatch yet"; onToolbarSwatchReady applies the real
	    // colors later.
	    applyToolbarTheme(Color.WHITE);
		}
		
		/**
		 * Inflates the options menu, pins the share entry to the toolbar with its icon or removes
		 * it, keeps the refresh entry only when needRefresh is set, and replays a deferred
		 * progress request.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
			MenuInflater inflater = getMenuInflater();
			
			inflater.inflate(R.menu.audio_list_options_menu, menu);
			
			if(showShareAction)
			{
				MenuItem shareItem = menu.findItem(R.id.share);
				
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					if(shareItem != null)
					{
						shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						
						shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
			else
			{
				menu.removeItem(R.id.share);
			}
			
			// refreshItem is captured here, so a showRefreshAction call made before the menu
			// existed takes effect now.
			if(needRefresh)
			{
				refreshItem = menu.findItem(R.id.refresh);
				
				if(progressWhenReady)
				{
					showRefreshAction();
				}
			}
			else
			{
				// Without a refresh entry, refreshItem must be null so that showRefreshAction only
				// sets the deferred flag.
				refreshItem = null;
				
				menu.removeItem(R.id.refresh);
			}
			
			return super.onCreateOptionsMenu(inflater, menu, true);
		}
		
	  /**
	   * Stops the blink, cancels any running track info lookup and drops the service reference
	   * before the activity goes away.
	   */
	  @Override
	  public void onDestroy()
		{
			blinker.stop();
			if(infoTask != null)
			{
				infoTask.cancel(true);
				infoTask = null;
			}
			
			trackInfoItem = null;
			
			audioService = null;
			
			super.onDestroy();
		}

}
