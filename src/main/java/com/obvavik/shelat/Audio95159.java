/*
 * Shows one playlist of audio tracks in a RecyclerView with a music control bar and drives
 * playback by sending action intents to a bound AudioService. The playlist is built straight from
 * four resource arrays, or, when those arrays need expanding, loaded or expanded by
 * Audio95159_PlaylistManager, which hands the result back through its static current playlist and
 * announces it with local broadcasts. onStart binds AudioService and AudioCacheService and
 * registers three broadcast receivers; onStop saves the playlist, unbinds both services and
 * unregisters the receivers. Context menu entries set ringtone, notification or alarm sounds
 * through SetRingtoneService after a settings-then-storage permission chain, share tracks, manage
 * cached downloads and fetch track info in async tasks shown through managed dialogs. Shuffle and
 * repeat modes are persisted in shared preferences and read back on every use.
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

public class Audio95159 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Asks for track 0 to start once both the playlist and the service are available; refreshList
	 * and onServiceConnected consume it only when autoPlayTrack is -1, then clear it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause, so it is true only
	 * between a configuration-change retain and the next pause.
	 */
	private boolean retainingInstance;

	/**
	 * Used both to restore the saved scroll position and to read the first fully visible row when
	 * saving it.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * True when the track resource arrays need expanding by the playlist manager; it decides
	 * whether onCreate loads through the manager, whether onStop saves and whether onRestart
	 * reloads, and it survives recreation through the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers that refresh progress was requested while the refresh menu item did not exist yet,
	 * so onCreateOptionsMenu can replay showRefreshAction once it does.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
	 * refresh item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The activity's own playlist; onServiceConnected replaces it with the service's instance when
	 * the two match, and PlaylistManagerReceiver replaces it with the manager's loaded or expanded
	 * playlist.
	 */
	private Playlist playlist;

	/**
	 * True while the track info dialog is up; together with the trackInfo strings below it is
	 * written to the saved instance state so the dialog contents survive recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog; reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * The track whose info is being fetched; non-null means the fetching dialog is in progress,
	 * and it is saved as a parcelable so the fetch can be resumed after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task, kept so the fetching dialog's cancel handler and onDestroy can cancel
	 * it; cleared when its result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last stream whose status page could not be read; written from a download listener
	 * callback, hence volatile, and compared by hasNewHtml so that stream is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated content of the track info dialog, created in onCreateDialog and filled in
	 * onPrepareDialog; its scroll view supplies the offset saved in onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Last text put into the track title view; it is compared against the no_track string to
	 * decide whether a title may be replaced or blanked, and restored from the saved state in
	 * onCreate.
	 */
	private String statusText;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private MetadataTask cacheLoadTask;

	/**
	 * Created with the activity, so its posts run on the main thread; task callbacks use it to
	 * touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * All three receivers are registered and unregistered through this local manager, so only
	 * broadcasts sent inside the app reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Builds the share and now-playing line: the title followed by the non-empty artist, album and
	 * year in parentheses, with the address appended for remote items, or just the address when
	 * there is no title. Example: title "Song", empty artist, album "A", year "1999" gives "Song
	 * (A, 1999)"; with all three empty it gives "Song".
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// if we have any of artist, album, or year 
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
		
				// The nested branches emit ", " only between parts that are present, so the
				// parentheses never start with a separator; artist only gives "Song (Artist)",
				// year only gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							title += album;
							if (hasYear)
								title += ", " + year;
						}
						else
						{
							if (hasYear)
								title += year;
						}
					}
					title += ")";
				}

				nowPlayingText = title;

				// append the item's address for remote items
				if (item.isRemote())
				{
					// Separates the title text from the appended address with one space.
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";					
					nowPlayingText += item.uri;
				}
			}
			else
			{
				// Without a title the artist, album and year are ignored and only a non-empty
				// address is used; a null or empty address leaves the text empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					nowPlayingText = item.uri;
			}
		}

		// The assembled text, empty or not, is substituted into the listening_to format resource.
		return this.getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it differs
	 * from the SET_* values 1 to 3 that are used as permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Stores the pending sound type and track before asking, so onActivityResult can resume the
	 * request when the user returns with the permission granted; declining or cancelling the
	 * dialog clears both.
	 */
	private void requestWriteSettingsThenSet(final int type, final int position)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = position;

		showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int buttonId)
			{
				switch (buttonId)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    		// The package URI opens the write-settings page for this app rather than
			    		// the general list.
			    		intent.setData(Uri.parse("package:com.obvavik.shelat"));
			    		Audio95159.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						// Resetting to -1 marks that no sound request is pending, which
						// onActivityResult checks before resuming.
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{	
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The same click listener serves both buttons and tells them apart by buttonId; tapping
	 * outside or back goes to the separate cancel listener.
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
	 * -1 in either field means no sound request is pending; both are saved in the instance state
	 * because a permission screen may outlive this activity instance.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Second step of setting a sound. Without storage permission it requests it, using the SET_*
	 * type as the request code so onRequestPermissionsResult can map the answer back, showing a
	 * rationale dialog first when the system advises one. With permission it maps SET_* to
	 * RINGTONE_TYPE_* and sets the sound at once, e.g. SET_ALARM (3) becomes RINGTONE_TYPE_ALARM
	 * (4).
	 */
	private void requestStorageAndSetSound(int type, final int position)
	{
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = position;

		// checkSelfPermission is checked on every call, so a permission granted earlier skips both
		// dialogs.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int buttonId)
					{
						switch (buttonId)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is the pending type stored above, which equals
								// the type this call was given.
								ActivityCompat.requestPermissions(Audio95159.this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{	
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No rationale needed: the system permission prompt is shown directly, with the
				// SET_* type as request code.
				ActivityCompat.requestPermissions(this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// SET_* and RINGTONE_TYPE_* values differ for alarms, so the type must be translated
			// here; passing a SET_* value on unchanged would make getSoundTypeName throw for 3.
			switch (type)
			{
				case SET_RINGTONE:
					this.setSoundFromItem(position, RINGTONE_TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION:
					this.setSoundFromItem(position, RINGTONE_TYPE_NOTIFICATION);
					break;
				case SET_ALARM:
					this.setSoundFromItem(position, RINGTONE_TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Managed dialog ids handed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_FETCHING_TRACK_INFO = 3;

	/**
	 * One Toast is reused, so a new shuffle or repeat message replaces the text of the one on
	 * screen rather than queueing behind it.
	 */
	private Toast toast = null;

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (this.toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);	
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Replaces the refresh item's action view with the progress layout; if the menu has not been
	 * created yet the flag stays set and onCreateOptionsMenu calls this again later.
	 */
	private void showRefreshAction()
	{
		this.startProgressWhenReady = true;
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		}
	}

	/**
	 * Restores the plain refresh item and clears any progress request still waiting for the menu.
	 */
	private void hideRefreshAction()
	{
		if (this.refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
		this.startProgressWhenReady = false;
	}

	/**
	 * The playlist itself is passed to the manager through the static setter, while the intent
	 * carries only the target file name; the setter must run before startService so the service
	 * sees this playlist.
	 */
	private void savePlaylist()
	{
		Intent intent;
		intent = new Intent("com.obvavik.shelat.Audio95159.PlaylistManager.action.SAVE", null, this, Audio95159_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95159_playlist.json");
		// Publishes the activity's current playlist object, so what gets saved reflects its
		// current index and modes.
		Audio95159_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Publishes a playlist built with only the id, source, persisted modes and owner class, then
	 * asks the manager to expand the four track resource arrays into it and save the result.
	 * Progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent intent;
		intent = new Intent("com.obvavik.shelat.Audio95159.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95159_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio95159/playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = getClass().getName();
		
		// The id set above must equal the one used when building from resources in onCreate, since
		// playlists are compared with matches elsewhere.
		Audio95159_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95159_track_files);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95159_track_titles);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95159_track_descriptions);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95159_track_types);

		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95159_playlist.json");
		// Requests that the expanded playlist be written to the same JSON file that
		// loadPlaylistIfStale later reads.
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, restores the
	 * saved scroll position, then starts any pending autoplay. An explicit autoPlayTrack from the
	 * launching intent wins over autoPlayPending, and both wait until the service is bound and a
	 * playlist exists.
	 */
	private void refreshList()
	{
		if (this.recyclerView == null)
			return;

		// The adapter receives this activity as its click and context menu listener, so
		// onItemClick and onCreateItemContextMenu are called from it.
		if (this.recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio95159);
			this.recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)(this.recyclerView.getAdapter());
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}

		this.restoreScrollPosition();

		// Without a service or playlist the autoplay fields stay set, so onServiceConnected can
		// act on them later.
		if (this.playlist != null && (this.audioService != null))
		{
			if (this.autoPlayTrack >= 0)
			{
				boolean playlistIsCurrent = this.playlist.matches(this.audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. Example: paused on this same
				// playlist, nothing starts and the paused position is kept.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsCurrent)
					playTrack(this.autoPlayTrack);
				// Cleared even when nothing was played, so a later refresh never replays the
				// launch request.
				this.autoPlayTrack = -1;
			}
			else
			{
				// Returning early here leaves autoPlayPending as it is, which is already false.
				if (!this.autoPlayPending)
					return;
				boolean playlistIsCurrent = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsCurrent)
					playTrack(0);
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Named preferences shared by every audio screen for the shuffle and repeat modes; scroll and
	 * playback state use the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.obvavik.shelat.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a shuffle mode to both the activity playlist and the service's playlist, refreshes
	 * the indicator, persists the mode name and optionally shows a toast. Choosing SHUFFLE
	 * reshuffles the activity playlist.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}
		Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is shuffled on its own only when there is no activity
				// playlist or hasSameOrder reports a different order.
				if (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))
					audioServicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);

		// The stored name is read back through loadShufflePlaylistMode by getShuffleMode, so this
		// write is what later calls see as the current mode.
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * SHUFFLE only changes the tint to the active color and keeps the current drawable; every
	 * other mode resets the drawable and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and unknown modes reset to the plain icon
	 * in the inactive tint, ALL_TRACKS uses the plain icon in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service receives the mode through its setter, the activity playlist through its field;
	 * the name is stored under REPEAT_MODE so getRepeatMode returns it from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * Scrolls to the row index saved by savePlaybackState, or to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int itemIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(itemIndex);
		}
	}

	/**
	 * Stores the first fully visible row plus the playlist's player state and current index in the
	 * activity's private preferences; nothing is written until the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			int itemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1), e.g. for an empty list, is stored as row 0 so
			// restoreScrollPosition gets a valid index.
			if (itemIndex == RecyclerView.NO_POSITION)
				itemIndex = 0;
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", itemIndex);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons, looking each up lazily the first time it is
	 * needed.
	 */
	private void updatePlayPauseButtons(boolean playEnabled)
	{
		// Pause is shown only when the caller says playing and the service holds this activity's
		// playlist; with the service playing another playlist, the play button is shown.
		playEnabled = playEnabled && isCurrentPlaylistPlaying();
		if (this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (playEnabled)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (playEnabled)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks only that the service's playlist matches this one, whatever the playback state, so a
	 * paused or stopped service on this playlist also counts.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * From API 23 writing system settings needs a separate grant checked with
	 * Settings.System.canWrite; earlier versions have no such grant and return true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected;
	 * the share action flag controls the toolbar share item.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private static boolean enabled = true;

	/**
	 * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Example: a tablet reporting PHONE_TYPE_NONE returns false.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED; every other storage state counts as
	 * unavailable.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return "mounted".equals(state);
	}

	/**
	 * Placeholder tints; applyToolbarColors overwrites both during onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff; 
	private int toolbarColor;


	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// ringtone types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	/**
	 * Alarm is 4, not 3, so SET_ALARM (3) must be translated before reaching getSoundTypeName or
	 * SetRingtoneService.
	 */
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Maps a RINGTONE_TYPE_* value to its display name for toast messages; any other value throws
	 * IllegalArgumentException, so callers must pass translated types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int soundTypeId;
		switch (ringtoneType)
		{
			case RINGTONE_TYPE_RINGTONE:
				soundTypeId = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				soundTypeId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				soundTypeId = R.string.alarm_sound;
				break;
			// Example: passing SET_ALARM (3) lands here and throws.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return this.getString(soundTypeId);
	}

	/**
	 * Base class hook: this screen is a list, not a detail view.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Tells the base class not to apply its custom window color handling.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Supplies the candidate parent activity class names from a resource array to the base class.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the shared static checker with the "material" style argument.
	 */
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

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio95159_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the return from the write-settings screen; if the grant is now present and both
	 * pending values are set, it continues with the storage permission step, otherwise it clears
	 * the pending request. super still sees every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (this.canWriteSettings())
			{
				// Both values are needed because requestStorageAndSetSound takes the type and the
				// track index separately.
				if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1)
					this.requestStorageAndSetSound(this.pendingRingtoneType, this.pendingTrackIndex);
			}
			else
			{
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

// service binding

	private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop; playTrack uses it to
     * choose between refreshing the UI and binding.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested; it stops onStart from binding twice and lets onStop unbind
     * even before the connection callback has run.
     */
    private boolean serviceBinding = false;

	/**
	 * On connect, takes the service from the binder, refreshes the controls and starts blinking if
	 * the service is paused on this playlist. It then reconciles playlists: an empty service
	 * receives this playlist, a matching one is adopted by the activity. Pending autoplay runs
	 * last, followed by the mode indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// serviceRef.get() may yield null, which is why every use below checks audioService
			// again.
			Audio95159.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio95159.this.serviceBound = true;
			Audio95159.this.refreshPlaybackUi();

			if (Audio95159.this.audioService != null && Audio95159.this.isCurrentPlaylistPlaying()
					&& Audio95159.this.audioService.getState() == AudioService.PlaybackState.Paused)
			{
				Audio95159.this.startBlink();
			}

			if (Audio95159.this.playlist != null && Audio95159.this.audioService != null)
			{
				Playlist audioServicePlaylist = Audio95159.this.audioService.getPlaylist();
				// A service with no playlist or an empty one is given this activity's playlist
				// without auto-resume.
				if (audioServicePlaylist == null || 0 == audioServicePlaylist.size())
				{
					Audio95159.this.audioService.setPlaylist(Audio95159.this.playlist);
					Audio95159.this.audioService.startPosition = 0;
					Audio95159.this.audioService.setAutoResume(false);
				}
				else
				{
					// When the playlists match, the activity adopts the service's object, so index
					// changes made by the service show in the list without copying.
					if (Audio95159.this.playlist.matches(audioServicePlaylist))
					{
						Audio95159.this.playlist = audioServicePlaylist;
						Audio95159.this.audioService.startPosition = 0;
						Audio95159.this.audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio95159.this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// autoPlayTrack takes priority over autoPlayPending; both are cleared after use so
				// a reconnect does not restart playback.
				if (Audio95159.this.autoPlayTrack >= 0)
				{
					Audio95159.this.playTrack(Audio95159.this.autoPlayTrack);
					Audio95159.this.autoPlayTrack = -1;
					Audio95159.this.autoPlayPending = false;
				}
				else if (Audio95159.this.autoPlayPending == true)
				{
					Audio95159.this.playTrack(0);
					Audio95159.this.autoPlayPending = false;
				}
			}
			Audio95159.this.updateModeIndicators();
		}

		// Only the flag is cleared; the service reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio95159.this.serviceBound = false;
		}
	};

// cache database service

	private ServiceConnection cacheServiceConnection = new ServiceConnection() 
	{
		// Points the cache service at the shared cache file and asks it to merge this screen's
		// separate cache file in and delete it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Audio95159.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio95159.this.cacheServiceBound = true;

			Audio95159.this.audioCacheService.switchToCache("audio_cache.dat");
			Audio95159.this.audioCacheService.requestMergeAndDelete("Audio95159_cache.dat");
		}

		// Also drops the cache load task, which belongs to the disconnected service.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio95159.this.cacheServiceBound = false;
			Audio95159.this.cacheLoadTask = null;
		}
	};

	/**
	 * Set on cache connect and cleared on disconnect or in onStop.
	 */
	private boolean cacheServiceBound;

	private AudioCacheService audioCacheService;

	/**
	 * Each receiver is created in onStart only when null and is unregistered and nulled in onStop,
	 * so at most one of each is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Looked up lazily by the helpers below and nulled in onStop, so the next use finds the
	 * current view again.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
    private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * Caches the view on first lookup; if the layout has no such view, the text is dropped without
	 * error.
	 */
	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(text);
	}

	/**
	 * Records the text as statusText even when the view is missing, so the no_track comparisons
	 * and saved state stay in step with what was requested.
	 */
	private void setTrackTitle(String trackTitle)
	{
		this.statusText = trackTitle;
        if (this.trackTitleView == null)
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(trackTitle);
	}

	/**
	 * Moves the bar to 0 and shows 0:00 for the elapsed time; the total time label is left as it
	 * is.
	 */
	private void resetSeekBar()
	{
		if (this.seekBar == null)
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
			this.seekBar.setProgress(0);
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Polls the service position once a second while it plays; the runnable reposts itself through
	 * the seek bar only when isPlaying is true, so the loop ends on its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio95159.this.audioService != null && Audio95159.this.seekBar != null)
			{
				int position = Audio95159.this.audioService.getPosition();
				if (position != -1)
				{
					Audio95159.this.seekBar.setProgress(position);
					Audio95159.this.setCurrentTimeText(formatTime(position));
				}
				else
				{
					// A position of -1 means unknown; SeekBar clamps negative progress to its
					// minimum and the label shows 0:00.
					Audio95159.this.seekBar.setProgress(position);
					Audio95159.this.setCurrentTimeText("0:00");
				}
				// The repost is tied to the seek bar, so a bar removed in onStop stops receiving
				// ticks.
				if (Audio95159.this.audioService.isPlaying())
					Audio95159.this.seekBar.postDelayed(Audio95159.this.progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Rebuilds the control bar from the service. When the service holds this playlist it enables
	 * seeking, sets range, position and times from the current track, starts progress polling and
	 * attaches the seek listener; otherwise it disables the bar, zeroes the times, shows the
	 * no_track text, stops blinking and redraws the list.
	 */
	private void refreshPlaybackUi()
	{
		// Always looked up again, because onStop clears the cached reference and the layout may
		// have changed; without a seek bar nothing else is updated.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar == null)
			return;

		if (this.audioService != null && this.isCurrentPlaylistPlaying())
		{
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack())
			{
				this.seekBar.setMax(this.audioService.getDuration());
				// The title is replaced only when none is shown yet or it is the no_track
				// placeholder, so an error message or a newer now-playing text is kept.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
					this.setTrackTitle(this.audioService.getNowPlayingText());
				int position = this.audioService.getPosition();
				String positionText;
				if (position != -1)
				{
					this.seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
				}
				else
				{
					this.seekBar.setProgress(0);
					positionText = "0:00";
				}
				this.setCurrentTimeText(positionText);
				int duration = this.audioService.getDuration();
				this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (this.audioService.isPlaying())
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
			}
			else
			{
				this.seekBar.setProgress(0);
			}
			// A user drag seeks the service only while it still holds this playlist, but the
			// elapsed time label follows the thumb either way.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					if (fromUser && Audio95159.this.audioService != null)
					{
						if (Audio95159.this.isCurrentPlaylistPlaying())
							Audio95159.this.audioService.seekTo(progress);
						Audio95159.this.setCurrentTimeText(formatTime(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {}
			});
			this.updatePlayPauseButtons(this.audioService.isPlaying());
			return;
		}

		// Idle state: with no matching service the controls show 0:00/0:00 and the no_track text.
		this.seekBar.setEnabled(false);
		this.seekBar.setProgress(0);
		this.updatePlayPauseButtons(false);
		this.setCurrentTimeText("0:00");
		this.setTotalTimeText("0:00");
		this.setTrackTitle(this.getString(R.string.no_track));
		this.cancelBlink();
		RecyclerView.Adapter theAdapter = this.recyclerView.getAdapter();
		if (theAdapter != null)
			theAdapter.notifyDataSetChanged();
	}

	private void updateModeIndicators()
	{
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * Context menu items use these as group ids, with the track position as item id; 1 to 3 double
	 * as storage permission request codes.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int DELETE_FROM_CACHE = 13;
	private static final int PLAY_FROM_CACHE_NOW = 14;
	private static final int PLAY_FROM_START = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int RESTART = 18;
	private static final int DELETE_FILE = 19;

	/**
	 * Shared by all instances of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The menu item id carries the track position and the group id selects the action, as set up
	 * in onCreateItemContextMenu. Any handled group returns true even when nothing could be done;
	 * -1 positions and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Position -1 skips all actions.
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				// Only records the item and opens the fetching dialog; the fetch itself starts in
				// onPrepareDialog.
				case TRACK_INFO:
				{
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							this.pendingTrackInfoItem = audioItem;
							this.showDialog(DIALOG_FETCHING_TRACK_INFO);
						}
					}
				}
				break;
				// Two-step chain: without write-settings access the system settings screen comes
				// first and onActivityResult continues; with it, the storage permission step runs
				// directly.
				case SET_RINGTONE:
				{
					if (this.ringtoneMenuEnabled == true)
					{
						if (this.canWriteSettings())
							this.requestStorageAndSetSound(SET_RINGTONE, position);
						else
							this.requestWriteSettingsThenSet(SET_RINGTONE, position);
					}
				}
				break;
				case SET_NOTIFICATION:
				{
					if (this.notificationMenuEnabled == true)
					{
						if (this.canWriteSettings())
							this.requestStorageAndSetSound(SET_NOTIFICATION, position);
						else
							this.requestWriteSettingsThenSet(SET_NOTIFICATION, position);
					}
				}
				break;
				case SET_ALARM:
				{
					if (this.alarmMenuEnabled == true)
					{
						if (this.canWriteSettings())
							this.requestStorageAndSetSound(SET_ALARM, position);
						else
							this.requestWriteSettingsThenSet(SET_ALARM, position);
					}
				}
				break;
				// Builds a plain text share intent from the item; missing playlist or item only
				// shows an error toast.
				case SHARE:
				{
					if (this.shareMenuEnabled == true)
					{
						AudioItem audioItem = null;
						Intent shareIntent = null;
						if (this.playlist != null)
						{
							audioItem = this.playlist.getItem(position);
							if (audioItem != null)
							{
								// The listening_to wrapper is already applied inside
								// getNowPlayingText.
								String shareString = getNowPlayingText(audioItem);
								if (shareString.length() == 0)
									shareString = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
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
							this.startActivity(shareIntent);
					}
				}
				break;

				// Downloads a non-live item and plays it afterwards: a PendingIntent for
				// AudioService's PLAY action carries the track index, playlist id, manager action
				// prefix, optional title and a nested PendingIntent that starts the manager's load
				// of the saved JSON playlist.
				case DOWNLOAD_AND_PLAY:
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// With flags 0, PendingIntent.getService returns an existing matching
							// PendingIntent with its old extras; a fresh request code from
							// IdGenerator.next() keeps this one separate from earlier ones.
							int requestCode = IdGenerator.next();
							String trackTitle = audioItem.title;
							Intent playItem = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
							playItem.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
							playItem.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
							if (playlist != null)
								playItem.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
							playItem.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio95159_PlaylistManager.getActionPrefix());
							if (trackTitle != null && trackTitle.isEmpty() == false)
								playItem.putExtra("com.obvavik.shelat.extra.TITLE", trackTitle);

							// The nested load intent reads the same file name that savePlaylist
							// and expandPlaylist write.
							Intent loadPlaylistProperty = Audio95159_PlaylistManager.createLoadIntent(this, "Audio95159_playlist.json");
							playItem.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistProperty, 0));

							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playItem, 0);

							if (autoPlayIntent != null)
							{
								// A bound cache service is called directly; otherwise the service
								// is started with the same request packed into intent extras.
								if (this.audioCacheService != null)
								{
									this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}
								getEventName();
								this.getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio95159");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Same checks as download-and-play, but with autoplay off and no PendingIntent.
				case DOWNLOAD:
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (this.audioCacheService == null)
							{
								Intent downloadIntent = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else
							{
								this.audioCacheService.download(audioItem.uri);
							}
						}
					}
					break;
				// Needs a bound cache service; for the item's address it calls cancelDownload.
				case DELETE_FROM_CACHE:
					if (this.playlist != null && this.audioCacheService != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
							this.audioCacheService.cancelDownload(audioItem.uri);
					}
					break;

    			// Both entries play the track from the list through playTrack.
    			case PLAY_FROM_CACHE_NOW:
    			case PLAY_FROM_START:
					this.playTrack(position);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio95159");
					break;

				// Acts only when the position is the service's current track in this playlist;
				// auto-resume is turned off before the pause action is sent.
				case PAUSE:
					if (this.audioService != null && this.playlist != null
							&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);

						Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case STOP:
					if (this.audioService != null && this.playlist != null
							&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);

						Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(stopIntent);
					}
					break;

				// For the playing track it seeks to 0 and clears cached progress; for any other
				// track it only clears the stored progress, which needs the cache service. The
				// list is redrawn only if something changed.
				case RESTART:
    			{
					if (this.audioService != null && this.playlist != null)
					{
						boolean doRefresh = false;
						// Example: position 2 while the service plays track 2 of this playlist
						// takes this branch; position 3 takes the cache-only branch.
						if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
						{
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);

							if (this.audioCacheService != null)
								this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
							doRefresh = true;
						}
						else if (this.audioCacheService != null)
						{
							this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
							doRefresh = true;
						}
						if (doRefresh)
						{
							RecyclerView.Adapter theAdapter = this.recyclerView.getAdapter();
							if (theAdapter != null)
								theAdapter.notifyDataSetChanged();
						}
					}
    			}
    			break;

				// Uses the bound cache service when present, otherwise starts it with a DELETE
				// intent for the item's address.
				case DELETE_FILE:
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							if (this.audioCacheService == null)
							{
								Intent deleteIntent = new Intent("com.obvavik.shelat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.obvavik.shelat.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							else
							{
								this.audioCacheService.deleteDownload(audioItem.uri);
							}
						}
					}
					break;

				// Other groups, such as those the base class adds, are handled by super.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Builds the screen in order: inflate the control bar, wire the buttons, set up the list,
	 * restore saved state, read the autoplay request, then choose the playlist source. If the
	 * manager is idle, an expandable playlist is requested from it and any other is built
	 * synchronously; if it is busy, its broadcasts deliver the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio95159_activity_title);
		
		// The control bar is a ViewStub, so buttons can be found only after inflate.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id defined in the music_controls layout instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();	
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; later code uses recyclerView without null checks.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appNameResId == -1)
            this.appNameResId = AppUtils.getAppNameResId(this);

		// True when the info dialog was showing or an info fetch was in progress when state was
		// saved; either one stops the playlist from being reloaded at once.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			// Keys read here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null)
				restoringTrackInfo = true;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				this.setTrackTitle(this.statusText);

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = this.getIntent();
		if (intent != null)
		{
			// Taken from the intent only on a fresh start; after recreation it is -1, so rotating
			// does not restart the requested track.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;

		// A busy manager means a load or expansion is already running and will broadcast its
		// result, so no second request is made.
		if (Audio95159_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95159_track_types, R.array.Audio95159_track_files);
			if (this.playlistExpandable == true)
			{
				this.needRefreshAction = true;

				// reload only when the saved playlist is older than a day, unless track info is being restored
				long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 1000L * 60 * 60 * 24 : 0L;
				// 1000 × 60 × 60 × 24 gives 86,400,000 ms; otherwise 0 is passed.
				this.loadPlaylistIfStale(maxAge);
			}
			else
			{
				// Non-expandable: builds the playlist directly from the parallel file, title,
				// description and type arrays with the persisted modes, then shows it.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio95159/playlist_2";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio95159_track_files, R.array.Audio95159_track_titles, R.array.Audio95159_track_descriptions, R.array.Audio95159_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getShuffleMode();
				tracksBuilder.repeatMode = this.getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				this.playlist = tracksBuilder.build();
				this.refreshList();
			}
		}
		else
		{
			// On recreation the expandable and refresh flags were already restored from saved
			// state; only a fresh start recomputes them.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio95159_track_types, R.array.Audio95159_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio95159_PlaylistManager.isExpanding(this) == true)
			{
				this.showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			this.displayRotation = display.getRotation();

		// -1 selects the theme's colors until onToolbarSwatchReady supplies real ones.
		this.applyToolbarColors(-1);
	}

	/**
	 * Sets the control tints: -1 takes the active color from the toolbar theme's primary text
	 * color, any other value is used as given. The inactive color derives from the theme's
	 * secondary text color, falling back to the active color. Playback buttons and times use the
	 * active color, shuffle and repeat indicators the inactive one. -1 is also the int value of
	 * opaque white 0xFFFFFFFF.
	 */
	private void applyToolbarColors(int toolbarSwatchPrimaryColor)
	{
		if (toolbarSwatchPrimaryColor == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			this.activeColor = toolbarSwatchPrimaryColor;
		}
		// Fallback so the inactive tint is defined when the theme lookup below fails.
		this.inactiveColor = this.activeColor;

		// The theme is resolved again here because the first lookup ran only in the -1 branch.
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.activeColor);
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.activeColor);

		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		// Mode indicators start inactive; updateShuffleIndicator and updateRepeatIndicator retint
		// them to the actual modes later.
		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.activeColor);
	}

	/**
	 * Creates the two managed dialogs. The fetching dialog is an indeterminate progress dialog
	 * whose cancel aborts the running task. The info dialog gets a freshly inflated view kept in
	 * trackInfoView for onPrepareDialog to fill; OK or cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_FETCHING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
		        progressDialog.setMessage(this.getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
		            public void onCancel(DialogInterface dialog)
		            {
		                // Cancel does nothing while no task is running, e.g. before
		                // onPrepareDialog has started one.
		                if (Audio95159.this.trackInfoTask != null)
		                {
		                	Audio95159.this.trackInfoTask.cancel(true);
		                	Audio95159.this.trackInfoTask = null;
		                	Audio95159.this.pendingTrackInfoItem = null;
		                	// removeDialog discards the managed instance so the next showDialog
		                	// builds a new one.
		                	Audio95159.this.removeDialog(DIALOG_FETCHING_TRACK_INFO);
		                }
		            }
		        });
		        dialog = progressDialog;
			}
			break;

			// A new view is inflated each time, so after removeDialog the next showDialog fills
			// fresh widgets.
			case DIALOG_TRACK_INFO:
			{
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int buttonId)
						{
							Audio95159.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{	
							Audio95159.this.showingTrackInfo = false;
						}
					})
					.create();
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills the title and shows each artist,
	 * album, year, stream and description section only when its text is non-empty. For the
	 * fetching dialog it starts the fetch: stream info for live streams, tag info for assets,
	 * stream tags for other items.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (this.showingTrackInfo == true && this.trackInfoView != null)
			{
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				// An empty or null title is replaced by the track_has_no_title string.
				String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
				if (titleText != null)
					titleText.setText(title);

				// Each section is a heading, an underline and a text view that are shown or hidden
				// together.
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View underline = this.trackInfoView.findViewById(R.id.artist_line);
				TextView itemText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (itemText != null)
					{
						itemText.setText(this.trackInfoArtist);
						itemText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (itemText != null)
						itemText.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				underline = this.trackInfoView.findViewById(R.id.album_line);
				itemText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (itemText != null)
					{
						itemText.setText(this.trackInfoAlbum);
						itemText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (itemText != null)
						itemText.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				underline = this.trackInfoView.findViewById(R.id.year_line);
				itemText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (itemText != null)
					{
						itemText.setText(this.trackInfoYear);
						itemText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (itemText != null)
						itemText.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				underline = this.trackInfoView.findViewById(R.id.shoutcast_line);
				itemText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (itemText != null)
					{
						itemText.setText(this.trackInfoShoutcast);
						itemText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (itemText != null)
						itemText.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				underline = this.trackInfoView.findViewById(R.id.description_line);
				itemText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (underline != null)
						underline.setVisibility(View.VISIBLE);
					if (itemText != null)
					{
						itemText.setText(this.trackInfoDescription);
						itemText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting defers the scroll until after layout, when the restored
							// offset can be applied.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, Audio95159.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (underline != null)
						underline.setVisibility(View.GONE);
					if (itemText != null)
						itemText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_FETCHING_TRACK_INFO)
		{
			// Without a pending item, the last branch closes the progress dialog and shows an
			// error toast.
			final AudioItem trackItem = this.pendingTrackInfoItem;
			if (trackItem != null)
			{
				// Live streams get listener and bitrate info from their status page rather than
				// tag info.
				if (trackItem.type.isLiveStream())
				{
					// A stream whose status page failed last time skips the network and shows the
					// item's own title and description.
					if (this.hasNewHtml(trackItem.uri))
					{
						this.pendingTrackInfoItem = trackItem;

						StreamInfoTask2 task = new StreamInfoTask2(new Downloader.DownloadListener()
						{
							@Override
							public void onDownloaded(TrackInfo2 info)
							{
								showTrackInfoRunnable(trackItem, info);
							}

							@Override
							public void onError(String url, int code)
							{
								// NO_STATUS_PAGE and BAD_HTML record the URL so hasNewHtml blocks
								// repeated fetches of it.
								if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML)
									lastBadHtml = url;
							}
						});

						this.trackInfoTask = task;
						task.execute(new String [] { trackItem.uri });
					}
					else
						this.showTrackInfoRunnable(trackItem, TrackInfo2.empty());
					return;
				}

				this.pendingTrackInfoItem = trackItem;

				// Shared by the asset and stream tag tasks: it first shows the dialog with empty
				// stream info, then, if tags arrived, fills artist, album and year and rebuilds
				// the dialog.
				TrackInfoCallback completion = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// This posts the runnable that calls setTrackInfo, which blanks artist,
						// album and year; the handler runs posts in order, so the tag values below
						// are written after that.
						showTrackInfoRunnable(trackItem, TrackInfo2.empty());
						if (info != null)
							handler.post(new Runnable() {
								@Override
								public void run() {
									Audio95159.this.trackInfoArtist = info.artist;
									Audio95159.this.trackInfoAlbum = info.album;
									Audio95159.this.trackInfoYear = info.year;
									Audio95159.this.removeDialog(DIALOG_TRACK_INFO);
									Audio95159.this.showDialog(DIALOG_TRACK_INFO);
								}
							});
					}
				};

				// Assets are opened as file descriptors from the APK's assets.
				if (trackItem.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(completion);
					this.trackInfoTask = task;
					try {
						String assetPath = trackItem.uri;

						// A playlist folder prefixes the path: folder "music" and URI "a.mp3" give
						// "music/a.mp3"; a null or empty folder leaves the URI as it is.
						String prefix = this.playlist != null ? this.playlist.folder : null;
						if (prefix != null && !"".equals(prefix))
							assetPath = prefix + "/" + assetPath;

						// openFd throws IOException when the asset is missing or cannot be opened
						// as a descriptor, e.g. when it is stored compressed.
						task.execute(new AssetFileDescriptor [] { getAssets().openFd(assetPath) });
					} catch (IOException e)
					{
						// On failure the dialog still opens, with just the item's title and
						// description.
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (handler != null)
							handler.post(new Runnable() {
								@Override
								public void run() {
									Audio95159.this.removeDialog(DIALOG_FETCHING_TRACK_INFO);
									Audio95159.this.setTrackInfo(trackItem, null);
									Audio95159.this.trackInfoScrollY = 0;
									Audio95159.this.showingTrackInfo = true;
									Audio95159.this.showDialog(DIALOG_TRACK_INFO);
								}
							});
					}
					return;
				}

				// Remaining remote, non-live items are read by StreamInfoTask from their URL.
				StreamInfoTask task = new StreamInfoTask(completion);
				this.trackInfoTask = task;
				task.execute(new String [] { trackItem.uri });
			}
			else if (handler != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Posted, so the dialog is closed from the main thread after
						// onPrepareDialog returns.
						Audio95159.this.removeDialog(DIALOG_FETCHING_TRACK_INFO);
						Toast.makeText(Audio95159.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
		}

	}

	/**
	 * Saves everything onCreate reads back, under the same keys; the pending item is written only
	 * when a fetch is in progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("PendingRingtoneType", pendingRingtoneType);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);

		if (this.pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is taken from the live dialog view only while it is showing; otherwise
		// the last stored offset is saved.
		if (this.showingTrackInfo == true && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);	
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);

		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Only defers to super, which also restores managed dialogs; the fields were already read in
	 * onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Returns the stored mode name or OFF by default; valueOf throws IllegalArgumentException for
     * a stored name not in the enum. null comes back only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
    	SharedPreferences prefs = this.getPrefs();
    	if (prefs != null) {
			String defaultRepeatModeName = Playlist.RepeatMode.OFF.name();
			String repeatModeName = prefs.getString("REPEAT_MODE", defaultRepeatModeName);
			// The name stored by setRepeatMode is the enum constant name, so valueOf round-trips
			// it.
			return Playlist.RepeatMode.valueOf(repeatModeName);
		}
    	return null;
    }

    /**
     * Same as loadRepeatMode for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShufflePlaylistMode()
    {
		SharedPreferences prefs = this.getPrefs();
    	if (prefs != null) {
    		String defaultPlaylistModeKey = Playlist.ShuffleMode.SEQUENTIAL.name();
    		String shufflePlaylistMode = prefs.getString("PLAYLIST_MODE", defaultPlaylistModeKey);
    		return Playlist.ShuffleMode.valueOf(shufflePlaylistMode);
    	}
    	return null;
    }

    /**
     * Track index requested by the launching intent, or -1 for none.
     */
    private int autoPlayTrack = -1;

	private boolean blinkVisible = false;

	/**
	 * Each tick toggles the elapsed time label, starting with hiding it: blinkVisible false gives
	 * INVISIBLE, then the flag flips to true for the next tick.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (Audio95159.this.currentTimeView != null)
			{
				int visibility = Audio95159.this.blinkVisible ? View.VISIBLE : View.INVISIBLE;
				Audio95159.this.currentTimeView.setVisibility(visibility);

				Audio95159.this.blinkVisible = !Audio95159.this.blinkVisible;
			}
		}
	});

    /**
     * Started when the service is paused on this playlist.
     */
    private void startBlink()
    {
    	if (this.blinkHelper != null)
    		this.blinkHelper.start();
    }

    /**
     * Forces the label visible after stopping, so a blink does not leave it hidden; skipped when
     * the label has not been looked up yet.
     */
    private void cancelBlink()
    {
    	if (this.blinkHelper != null && this.currentTimeView != null)
    	{
    		this.blinkHelper.stop();
    		this.currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Fills the dialog fields for an item. Real stream info (anything except the
     * TrackInfo2.empty() instance, compared by reference) adds the song title and a status block;
     * otherwise the item title alone and an empty stream section are used. Artist, album and year
     * are cleared here and filled later only by the tag callback.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
    	// null comes from the failed asset path, empty() from cancelled or skipped fetches.
    	if (info != null && info != TrackInfo2.empty()) // not cancelled and not error
		{
    		String nl = System.getProperty("line.separator");

	    	// Example: item "Radio One" playing "Tune" gives "Radio One", a blank line, then
	    	// "Tune".
	    	this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;

    		// A non-zero status reads as online; listeners, peak, maximum and bitrate follow, one
    		// per line.
    		String description = this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			description += nl + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			description += nl + this.getString(R.string.metadata_peak_listeners, info.peakListeners);
			description += nl + this.getString(R.string.metadata_max_listeners, info.maxListeners);
			description += nl + this.getString(R.string.metadata_bitrate, info.bitrate);

			this.trackInfoShoutcast = description;
		}	
		else
		{
			this.trackInfoTitle = item.title;

			this.trackInfoShoutcast = "";
		}
		// Always blanked, so stale tags from a previous track never appear.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		// The description comes from the item itself, whatever info was fetched.
		this.trackInfoDescription = item.description;
	}

    /**
     * Clears the task fields at once, since it can be called from the task's callbacks, then on
     * the main thread closes the progress dialog, fills the fields, resets the scroll and shows
     * the info dialog.
     */
    private void showTrackInfoRunnable(final AudioItem item, final TrackInfo2 info)
    {
		// Clearing before the post means the fetching dialog's cancel handler finds no task to
		// cancel.
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio95159.this.removeDialog(DIALOG_FETCHING_TRACK_INFO);
					Audio95159.this.setTrackInfo(item, info);
		            Audio95159.this.trackInfoScrollY = 0;

        			Audio95159.this.showingTrackInfo = true;
		            Audio95159.this.showDialog(DIALOG_TRACK_INFO);

					Audio95159.this.hasNewHtml(item.uri);
				}
			});
    }

    /**
     * False for a null URL or for the URL whose status page failed last.
     */
    private boolean hasNewHtml(String urlString)
    {
    	return urlString != null && !urlString.equals(this.lastBadHtml);
    }

	/**
	 * Needs a bound cache service and a non-empty name; the name is resolved to a path by the
	 * service before the file check.
	 */
	private boolean cachedFileExists(String localFileName)
	{
		return this.audioCacheService != null && localFileName != null && localFileName.length() > 0
				&& new File(this.audioCacheService.getPath(localFileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. If the service's
	 * playlist differs from the activity's but matches the new one, the current track is carried
	 * over; a service playlist matching neither is left alone. The player state is copied and the
	 * new playlist installed.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = this.audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.prepare();
				// Playlists that are equal need no index transfer; only the player state is
				// copied.
				if (!audioServicePlaylist.isEqualTo(this.playlist))
				{
					// A service playing an unrelated playlist is not switched to this one.
					if (!audioServicePlaylist.matches(newPlaylist))
						return;
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					// The stored index is trusted only while it still points at the item the
					// service is playing; -1 or a different item triggers a search.
					if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Searched by item first, then by address. Example: the service is at
							// index 3 but the item has moved to index 5 in the new list, so 5 is
							// used.
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							trackIndex = -1;
						}
					}
					// A search that found nothing (-1) leaves the new playlist's own index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// Copied so the list can show the service's playing or paused state right away.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Sets the current index, hands the playlist to the service and sends a play intent for that
	 * index. If the service is bound the controls refresh immediately, otherwise the same intent
	 * is used to bind. Without an adapter item or a service, only the playlist index changes.
	 */
	private void playTrack(final int trackIndex)
	{
		if (this.playlist != null)
			this.playlist.setCurrentIndex(trackIndex);

		// The item comes from the adapter, so the position refers to the list as displayed.
		final PlaylistAdapter adapter = (PlaylistAdapter)(this.recyclerView.getAdapter());
        final AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null)
        {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			this.trackTitleView = null;

			// Before the first connection, binding with the play intent lets onServiceConnected
			// refresh the UI when ready.
			if (this.serviceBound == true)
			{
				this.refreshPlaybackUi();
			}
			else
			{
				this.serviceBinding = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Stops blinking, cancels any info fetch and drops the service reference; unbinding already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		blinkHelper.stop();
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;

		// Later callbacks see a null service and skip their service work.
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Reloads the content ad into the same container once the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * For expandable playlists only: an EXPANDED status triggers a fresh expansion, a SAVED one a
	 * reload when older than a day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable == true)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio95159_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				// 1000 × 60 × 60 × 24 = 86,400,000, well inside int range, then widened to long.
				long maxAge = 1000 * 60 * 60 * 24;
				loadPlaylistIfStale(maxAge);
			}
		}
	}

	/**
	 * Marks that the activity is being retained across a configuration change; the base class
	 * supplies the retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Saves scroll and playback state on every pause, so restoreScrollPosition sees the latest
	 * position.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}


	/**
	 * Binds both services once, registers the service, ringtone and playlist manager receivers
	 * when absent, then refreshes the controls; onStop reverses each step.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		this.playerMode = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before bindService, so a second onStart before the connection
		// arrives does not bind again.
		if (false == this.serviceBound && this.serviceBinding == false)
		{
			this.serviceBinding = true;
			Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			// The cache binding shares the audio guard; onStop unbinds both together for the same
			// reason.
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered with the local broadcast manager, so only in-app broadcasts for these actions
		// arrive.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.obvavik.shelat.broadcast.ERROR");

			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");

			ringtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.ERROR");

			playlistManagerFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
		}

		this.refreshPlaybackUi();
	}

	/**
	 * Background pass that reconciles cache states with the playlist: pinned and downloaded
	 * entries are checked against their files, queued items start downloading when online, stale
	 * PLAYING or STREAMING entries become STOPPED and the current item gets the service's state.
	 * The activity field must be set before execute; the result says whether the list needs
	 * redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Back reference whose fields are read from the worker thread.
		 */
		Audio95159 activity;

		@Override
		protected void onCancelled() {
		}

		/**
		 * Returns Boolean true when any cache state changed, for onPostExecute.
		 */
		@Override
		protected Object doInBackground(Object []params_arg)
		{
			boolean adapterDirty = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null)
			{
				boolean onWifi = NetworkState.isWifi();
				boolean downloadFromQueue = NetworkState.isOnline();
				if (this.activity.audioService != null)
				{
					boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// Outside the current playlist a placeholder from AudioItem.empty() stands in
					// for the current item.
					AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); ++i)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String uriString = item.uri;

							boolean isCurrentItem = item.isSameTrack(currentItem);

							if (this.activity.audioCacheService.hasItem(uriString) == true)
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uriString);

								// Off Wi-Fi a file counts as inaccessible, so pinned items are
								// marked not downloaded there.
								if (cacheItem.pinned)
								{
									boolean existsAndCanAccess = onWifi && this.activity.cachedFileExists(cacheItem.fileName);
									if (!existsAndCanAccess)
									{
										this.activity.audioCacheService.setDownloaded(uriString, false);
										adapterDirty = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Example: off Wi-Fi a downloaded, unpinned item is reset to
									// NONE, and the list is marked for redraw in both outcomes.
									boolean existsAndCanAccess = onWifi && this.activity.cachedFileExists(cacheItem.fileName);
									if (existsAndCanAccess)
									{
										this.activity.audioCacheService.setDownloaded(uriString, true);
									}
									else
									{
										this.activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
									}
									adapterDirty = true;
								}

								CacheItem.CacheState completionState = cacheItem.state;
								// Queued items start only when online and only if downloadable and
								// not live.
								if (downloadFromQueue && completionState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										this.activity.audioCacheService.download(item.uri); //start downloading
									}
								}
								else if (completionState == CacheItem.CacheState.PLAYING || completionState == CacheItem.CacheState.STREAMING)
								{
									// Only the track the service is on may keep a playing or
									// streaming state; others become STOPPED.
									if (!isCurrentPlaylist || !isCurrentItem)
									{
										this.activity.audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
										adapterDirty = true;
									}
								}
							}
							// The service state overrides the cache state for the current track:
							// streaming or playing while playing, PAUSED while paused.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
										this.activity.audioCacheService.setState(uriString, CacheItem.CacheState.STREAMING);
									else
										this.activity.audioCacheService.setState(uriString, CacheItem.CacheState.PLAYING);
									adapterDirty = true;		
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.audioCacheService.setState(uriString, CacheItem.CacheState.PAUSED);
									adapterDirty = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only file presence is checked; no queue or playback states
					// change.
					int trackCount = this.activity.playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); ++i)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String uriString = item.uri;

							if (this.activity.audioCacheService.hasItem(uriString) == true)
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uriString);

								if (cacheItem.pinned)
								{
									boolean existsAndCanAccess = onWifi && this.activity.cachedFileExists(cacheItem.fileName);
									// continue skips the dirty mark for entries needing no change.
									if (existsAndCanAccess)
										continue;
									this.activity.audioCacheService.setDownloaded(uriString, false);
								}
								else
								{
									// Unpinned entries are checked only when marked DOWNLOADED.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									boolean existsAndCanAccess = onWifi && this.activity.cachedFileExists(cacheItem.fileName);
									if (existsAndCanAccess)
									{
										this.activity.audioCacheService.setDownloaded(uriString, true);
									}
									else
									{
										this.activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
									}
								}
								adapterDirty = true;
							}
						}
					}
				}
			}
			return (Boolean) adapterDirty;
		}

		/**
		 * Runs on the main thread; the list is redrawn only if the pass finished and changed
		 * something.
		 */
		@Override
		protected void onPostExecute(Object result) {

			Boolean dirty = (Boolean)result;

			if (!this.isCancelled() && dirty == true && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter theAdapter = this.activity.recyclerView.getAdapter();
				if (theAdapter != null)
					theAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
	 * receivers, drops cached views and hides refresh progress.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// Skipped while the manager is already saving or expanding, so two writes to the same file
		// are not started.
		if (this.playlistExpandable == true && Audio95159_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding also when only binding is in progress keeps each bindService call from onStart
		// paired with an unbind.
		if (true == this.serviceBound || true == this.serviceBinding)
		{
			this.unbindService(this.audioServiceConnection);
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Views are looked up again after the next start.
		this.trackTitleView = null;
		this.seekBar = null;

		this.hideRefreshAction();
	}

	private int displayRotation = -1;

	/**
	 * A primary color other than -1 becomes the control bar background; the accent color goes to
	 * applyToolbarColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		if (primaryColor != -1)
		{
			this.toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}
		this.applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Play gives the service this playlist and plays its current index; pause and stop send
	 * intents; prev and next go to the service when it holds this playlist, otherwise they move
	 * the local selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (this.audioService != null)
				{
					// Installing the playlist first means play always targets this screen's list,
					// replacing whatever the service held.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int currentTrack = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", currentTrack);

					intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio95159");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// isCurrentPlaylistPlaying also rules out a null service before its actions are
				// read.
				if (this.isCurrentPlaylistPlaying() == true)
				{
					Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				else if (this.playlist != null)
				{
					// Only the selection moves; no playback starts.
					this.playlist.previous();
					RecyclerView.Adapter theAdapter = this.recyclerView.getAdapter();
					if (theAdapter != null)
						theAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (this.isCurrentPlaylistPlaying() == true)
				{
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				else if (this.playlist != null)
				{
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter theAdapter = this.recyclerView.getAdapter();
					if (theAdapter != null)
						theAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The current mode is read from preferences, so the toggle follows the last
				// persisted choice.
				Playlist.ShuffleMode playlistMode = this.getShuffleMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
    				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
    			else
    				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Unknown modes fall through to default and change nothing.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Every entry uses the track position as item id and its action as group id, which
	 * onContextItemSelected decodes; the ringtone entry needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist != null && this.playlist.isValidIndex(position))
		{
			AudioItem item = this.playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
	            // Only an existing item gets the track info entry and its own title as header.
	            menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else	
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The sound and share entries are added whenever the position is valid, even when the
			// item itself is null.
			if (this.ringtoneMenuEnabled && this.hasTelephony())
	            menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (this.notificationMenuEnabled)
	            menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmMenuEnabled)
	            menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareMenuEnabled)
	            menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Request codes are the SET_* types passed to requestPermissions; the sound is set for the
	 * pending track only when the first result is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int [] grantResults)
	{
		switch (requestCode)
		{
			// If request is cancelled, the result arrays are empty.
			case SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setSoundFromItem(this.pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setSoundFromItem(this.pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				break;
			case SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setSoundFromItem(this.pendingTrackIndex, RINGTONE_TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, including denials and codes handled by super.
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Checks storage, playlist, index, live-stream status and, for ringtones, telephony, then
	 * starts SetRingtoneService with the item, folder and RINGTONE_TYPE_* value. Failure toasts
	 * name the sound type, so type must be a RINGTONE_TYPE_* value.
	 */
	private void setSoundFromItem(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
				if (audioItem != null)
				{
					// Live streams have no file to use as a sound.
					if (audioItem.type.isLiveStream())
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					else if (!this.hasTelephony() && type == RINGTONE_TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// The folder lets the service resolve relative asset paths the same way
						// the info fetch does.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", type);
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, but only while the service holds this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored entirely.
			if (!Audio95159.this.isCurrentPlaylistPlaying())
				return;
			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// valueOf needs the exact constant name; a null or unknown STATE extra throws.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (Audio95159.this.audioService != null)
							Audio95159.this.setTrackTitle(Audio95159.this.audioService.getNowPlayingText());
						// Preparing already shows the pause button and resets the position to 0.
						Audio95159.this.updatePlayPauseButtons(true);
						Audio95159.this.cancelBlink();
						if (Audio95159.this.seekBar != null)
							Audio95159.this.seekBar.setProgress(0);
						Audio95159.this.setCurrentTimeText("0:00");
						break;
					case Stopped:
						Audio95159.this.resetSeekBar();
						Audio95159.this.updatePlayPauseButtons(false);
						Audio95159.this.cancelBlink();
						if (Audio95159.this.statusText != null && Audio95159.this.statusText.equals(Audio95159.this.getString(R.string.no_track)) == false) //don't blank a "not found"
							Audio95159.this.setTrackTitle("");
						break;
					case Playing:
						Audio95159.this.refreshPlaybackUi();
						Audio95159.this.updatePlayPauseButtons(true);
						Audio95159.this.cancelBlink();
						break;
					// Paused keeps the position and blinks the elapsed time label.
					case Paused:
						Audio95159.this.updatePlayPauseButtons(false);
						Audio95159.this.startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter theAdapter = Audio95159.this.recyclerView.getAdapter();
				if (theAdapter != null)
					theAdapter.notifyDataSetChanged();
			}
			else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio95159.this.seekBar != null)
				{
					// The position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					Audio95159.this.seekBar.setProgress(position);
					Audio95159.this.setCurrentTimeText(formatTime(position));
				}
			}
			else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no_track placeholder.
				String text = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = Audio95159.this.getString(R.string.no_track);
				else
				{
					// While stopped, a new text blanks the title unless it currently shows
					// no_track.
					if (Audio95159.this.audioService != null && Audio95159.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio95159.this.statusText != null && Audio95159.this.statusText.equals(Audio95159.this.getString(R.string.no_track)) == false) //don't blank a "not found"
						text = "";
				}
				Audio95159.this.setTrackTitle(text);
			}
			else if (!"com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action) && "com.obvavik.shelat.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title; a missing message leaves it.
				String text = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				if (text != null)
				{
					Audio95159.this.setTrackTitle(text);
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
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// neither the success nor the error broadcast needs any handling here
			if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies manager results. LOADED and EXPANDED install the manager's playlist with the
	 * persisted modes, sync it with the service, refresh the list and indicators, and reinstall it
	 * in the service when it was current. NOT_LOADED starts an expansion, and an ERROR_EXPANDING
	 * status hides refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service with the
				// previous playlist; a service with no playlist counts as current.
				boolean isCurrentPlaylist = Audio95159.this.audioService != null
					&& (Audio95159.this.audioService.getPlaylist() == null
					|| Audio95159.this.audioService.getPlaylist().matches(Audio95159.this.playlist));

				Playlist.RepeatMode repeatMode = Audio95159.this.getRepeatMode();

				Playlist.ShuffleMode playlistMode = Audio95159.this.getShuffleMode();

				// The result comes through the manager's static current playlist, not the intent.
				Playlist loadedPlaylist = Audio95159_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Audio95159.this.playlist = loadedPlaylist;
					Audio95159.this.playlist.repeatMode = repeatMode;
					Audio95159.this.playlist.shuffleMode = playlistMode;

					// Sync runs before refreshList so the carried-over index is shown.
					Audio95159.this.syncWithServicePlaylist(Audio95159.this.playlist);
					Audio95159.this.refreshList();
					Audio95159.this.updateModeIndicators();

					// Only the load path saves back; the expansion path already asked the manager
					// to save.
					Audio95159.this.savePlaylist();

					// The service also gets the new object when it was current, so both share one
					// instance.
					if (isCurrentPlaylist)
					{
						Audio95159.this.audioService.setPlaylist(Audio95159.this.playlist);
						Audio95159.this.audioService.startPosition = 0;
					}

					Audio95159.this.refreshPlaybackUi();
					if (Audio95159.this.audioService != null && Audio95159.this.isCurrentPlaylistPlaying()
							&& Audio95159.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						Audio95159.this.startBlink();
					}
				}
			}
			else if ("com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding from resources.
				Audio95159.this.expandPlaylist();
			}
			else if ("com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentPlaylist = Audio95159.this.audioService != null
						&& (Audio95159.this.audioService.getPlaylist() == null
						|| Audio95159.this.audioService.getPlaylist().matches(Audio95159.this.playlist));

				Playlist.RepeatMode repeatMode = Audio95159.this.getRepeatMode();

				Playlist.ShuffleMode playlistMode = Audio95159.this.getShuffleMode();

				Playlist loadedPlaylist = Audio95159_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Audio95159.this.playlist = loadedPlaylist;
					Audio95159.this.playlist.repeatMode = repeatMode;
					Audio95159.this.playlist.shuffleMode = playlistMode;

					Audio95159.this.syncWithServicePlaylist(Audio95159.this.playlist);
					Audio95159.this.refreshList();
					Audio95159.this.updateModeIndicators();

					if (isCurrentPlaylist)
					{
						Audio95159.this.audioService.setPlaylist(Audio95159.this.playlist);
						Audio95159.this.audioService.startPosition = 0;
					}
				}
				// Progress is hidden even when no playlist was delivered.
				Audio95159.this.hideRefreshAction();
			}
			else if (!"com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.obvavik.shelat.Audio95159.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds a PlaylistStatus constant name.
				String errorText = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (errorText != null)
				{
					// valueOf throws for names not in PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(errorText);
					switch (status)
					{
						case ERROR_EXPANDING:
							Audio95159.this.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Shows share as an always-visible action when enabled and keeps the refresh item only when
	 * needed, replaying a progress request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshMenuItem is taken here, which showRefreshAction and hideRefreshAction need.
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// Covers expansions started in onCreate or restored from saved state before the menu
			// was built.
			if (this.startProgressWhenReady == true)
				this.showRefreshAction();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument variant finishes menu creation.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Refresh saves state and re-expands the playlist; mode items apply their mode; share builds
	 * text from the service, then the playlist, then the app name. Items that set result to false
	 * go on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Saving first lets restoreScrollPosition return to the same row after the new
				// list arrives.
				this.savePlaybackState();

				this.expandPlaylist();

				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio95159");
			}
			break;

			case R.id.shuffle_mode_off:
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Returning false lets the base class also see the shuffle selection.
				result = false;
			break;
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
			break;
			
			case R.id.repeat_mode_off:
				if (this.playlist != null)
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					result = false;
			break;
			case R.id.repeat_mode_single:
				if (this.playlist != null)
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					result = false;
			break;
			case R.id.repeat_mode_all:
				if (this.playlist != null)
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					result = false;
			break;

 			case R.id.share:
			{
				String shareString = "";
				// The service's now-playing text is used unless it is the no_track placeholder;
				// remote items add their address.
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
					{
						shareString = this.getString(R.string.listening_to, title);
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (shareString.length() > 0)
							shareString += " ";
						shareString += audioItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					// Without a playing service the selected track is used, when one is selected.
					shareString = getNowPlayingText(this.playlist.getCurrentItem());
				}

				// Falls back to the app name so the share text is never empty here.
				if (shareString.length() == 0)
					shareString = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				this.startActivity(shareIntent);
			}
			break;

			case R.id.stop:
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			break;

			// Only shows a toast; the list is not scrolled.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			default:
				result = false;
			break;
		}

		// A false result passes the item to super.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode playlistMode = this.getShuffleMode(); 
		        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
		        MenuItem subMenuItem = subMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		        if (subMenuItem != null)
		            subMenuItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = this.getRepeatMode(); 
				int repeatModeId;
				// OFF and unknown modes check the repeat-off entry.
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
				}

		        MenuItem subMenuItem = subMenu.findItem(repeatModeId);
		        if (subMenuItem != null)
		            subMenuItem.setChecked(true);

			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Negative positions are ignored; any other position plays that track and logs a Play event.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			this.playTrack(position);

			getEventName();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio95159");
		}
	}

	/**
	 * Called by the base class to install this screen's layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 until onCreate resolves the app name resource.
	 */
	int appNameResId = -1;

	/**
	 * The persisted preference wins; the playlist, the service and finally SEQUENTIAL are used
	 * only when no preferences object is available.
	 */
	private Playlist.ShuffleMode getShuffleMode()
    {
    	Playlist.ShuffleMode playlistMode = this.loadShufflePlaylistMode();
		// loadShufflePlaylistMode returns null only when getPrefs gives null.
		if (playlistMode == null)
		{
			if (this.playlist != null)
				playlistMode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				playlistMode = this.audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playlistMode;
    }

    /**
     * Same order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode repeatMode = this.loadRepeatMode();
		if (repeatMode == null)
		{
			if (this.playlist != null)
				repeatMode = this.playlist.repeatMode;
			else if (this.audioService != null)
				repeatMode = this.audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
    }

	/**
	 * Asks the manager to load the saved JSON playlist if it is younger than maxAge; results
	 * arrive in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAge)
	{
		Intent intent = new Intent("com.obvavik.shelat.Audio95159.PlaylistManager.action.LOAD", null, this, Audio95159_PlaylistManager.class);
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio95159_playlist.json");
		// Passed as a long in milliseconds, e.g. 86,400,000 for one day or 0 from onCreate while
		// track info is restored.
		intent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

}
