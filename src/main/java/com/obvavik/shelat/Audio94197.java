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

public class Audio94197 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Background pass that brings each playlist item's cache-service state in line with the files
	 * on disk and, when the audio service is bound, with what the service is playing. It returns a
	 * Boolean telling onPostExecute whether anything changed, so the list is redrawn only then.
	 * Every value is reached through the owner field, so owner must point at the activity before
	 * execute is called.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object args[]) {
			// list serves only as the null check; both loops below read owner.playlist directly.
			Playlist list = owner.playlist;
			boolean changed = false;
			if (list != null && owner.cacheService != null) {
				// The file-presence checks below also require dataOk from isWifi(), so while that
				// is false every pinned or downloaded item is handled as if its file were missing.
				boolean dataOk = NetworkState.isWifi();
				boolean netOk = NetworkState.isOnline();
				if (owner.audioService != null) {
					// Reflect the state of the service's current track in the
					// cached items.
					boolean sameList = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the shown list is not the one loaded in the service, sameList is false,
					// so the playback-state block at the end of the loop is skipped for every item
					// whatever isSameTrack returns against the empty item.
					AudioItem current = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					changed = false;
					// isCancelled() is tested on every pass so that cancel(true) from onStop ends
					// the scan between items rather than after the whole list.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean same = item.isSameTrack(current);
							if (owner.cacheService.hasItem(key)) {
								CacheItem cache = owner.cacheService.getItem(key);
								// A pinned item changes only when its file cannot be confirmed: it
								// is marked not downloaded and the pass is flagged as changed. A
								// pinned item whose file exists is left as it is.
								if (cache.pinned) {
									// Clear the flag when the cached file is not available.
									if (!(dataOk && owner.isCacheFilePresent(cache.fileName))) {
										owner.cacheService.setDownloaded(key, false);
										changed = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									// An unpinned DOWNLOADED item is confirmed with
									// setDownloaded(true) when its file exists and reset to NONE
									// otherwise; both outcomes set changed, so the adapter redraws
									// after either one.
									if (dataOk && owner.isCacheFilePresent(cache.fileName)) {
										owner.cacheService.setDownloaded(key, true);
									} else {
										// The file is missing, so drop the item's cache state.
										owner.cacheService.setState(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cache.state;
								// state is taken from the cache item read at the top of this
								// iteration. QUEUED items are handed to download again while
								// online, but only when they are downloadable and not live
								// streams, and that does not set changed. An item still marked
								// PLAYING or STREAMING that is not the service's current track, or
								// belongs to another list, is set to STOPPED.
								if (netOk && state == CacheItem.CacheState.QUEUED) {
									// Restart queued downloads while the network is available.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!sameList || !same)) {
									// A track that is no longer current can't be playing.
									owner.cacheService.setState(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Set the item state to match the current playback state.
							if (sameList && same) {
								// For the current track of the service's list, a playing service
								// gives STREAMING or PLAYING depending on isStreaming() and a
								// paused one gives PAUSED. When it is neither playing nor paused,
								// continue leaves both the state and the changed flag untouched.
								if (owner.audioService.isPlaying()) {
									owner.cacheService.setState(key,
											owner.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING);
								} else {
									// Example: a stopped service reaches this test with isPaused()
									// false, so the item keeps whatever state the cache checks
									// above gave it.
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.cacheService.setState(key, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Same as above only without reflecting the service state.
					int size = owner.playlist.size();
					// Without a bound audio service only the pinned and DOWNLOADED checks run. A
					// pinned item with its file present, and every item in any other state, hits
					// continue and so never sets changed.
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (owner.cacheService.hasItem(key)) {
								CacheItem cache = owner.cacheService.getItem(key);
								// Unlike the branch above, a pinned item here continues when the
								// file is present, so the changed flag is set only when
								// setDownloaded(false) actually runs.
								if (cache.pinned) {
									if (dataOk && owner.isCacheFilePresent(cache.fileName)) {
										continue;
									} else {
										owner.cacheService.setDownloaded(key, false);
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									if (dataOk && owner.isCacheFilePresent(cache.fileName)) {
										owner.cacheService.setDownloaded(key, true);
									} else {
										// The file is missing, so drop the item's cache state.
										owner.cacheService.setState(key, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			// The boolean is boxed into the Object result, and onPostExecute casts it back to
			// Boolean.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled run never touches the adapter. The recycler view and its adapter may
			// both still be null at this point, which is why each is checked.
			if (!isCancelled()) {
				if ((Boolean) result && owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		Audio94197 owner;
	}

	private static boolean enabled = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Negative positions are ignored. Any other tap starts that track and logs a play event under
	 * the "Audio" category.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio94197");
	}

	/**
	 * Sets the list's current index first, then reads the item back through the adapter, which
	 * must be a PlaylistAdapter. Only when that item exists and the service is bound is the
	 * playlist handed to the service and a play intent carrying TRACK_INDEX sent. With no adapter
	 * or no service, nothing happens beyond the index change.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(position) : null;
		if (item != null && audioService != null) {
			// Set the service's playlist to whatever is displayed in this
			// activity and play the track at the indicated position.
			audioService.setPlaylist(playlist);
			// startPosition is zeroed and auto resume turned off before the play intent is sent,
			// matching what the pause, stop and rewind context actions do on the service.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
			startService(intent);
			// Clear this to make sure the title view is queried again.
			titleView = null;
			// serviceBinding marks a bind request in flight so that onStart does not issue a
			// second one. After the bind completes, onServiceConnected refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				// The ui will be updated after the service is bound.
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * The group id encodes the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share) and the item id carries the playlist position, which onContextItemSelected
	 * reads back with getItemId. Nothing is added for an invalid position, and the ringtone entry
	 * also needs hasTelephony() to be true.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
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

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts only, then appends the uri
	 * after a space for remote items. With an empty title the uri alone is used. The text is then
	 * wrapped in R.string.listening_to, so a null item still yields that string formatted with "".
	 */
	private String describeTrack(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				desc = title;
				// Example: title "Song", artist empty, album "Best", year "1999" gives "Song
				// (Best, 1999)". With none of the three set, there is no parenthesis at all.
				if (hasArtist || hasAlbum || hasYear) {
					desc += " (";
					if (hasArtist) {
						desc += artist;
						if (hasAlbum) {
							desc += ", " + album;
						}
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasAlbum) {
						desc += album;
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasYear) {
						desc += year;
					}
					desc += ")";
				}
				// For a remote item this adds the uri after a space, so the same example becomes
				// "Song (Best, 1999)" followed by the item's uri.
				if (item.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			} else {
				// In case a stream title is missing use the stream URL as a
				// last resort.
				String stream = item.uri;
				// The title-less path uses the uri only when it is non-empty and does not append
				// it a second time for remote items.
				if (stream != null && stream.length() > 0) {
					desc = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, desc);
	}

	/**
	 * An item id of -1 goes straight to super. Any other id is taken as the playlist position
	 * stored by onCreateItemContextMenu, and the group id picks the action. Every group handled
	 * here returns true, even when a guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6: {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						// pendingItem must be set before showDialog, because onPrepareDialog for
						// DLG_PENDING_TRACK_INFO reads it to start the lookup.
						pendingItem = ai;
						showDialog(DLG_PENDING_TRACK_INFO);
					}
				}
				break;
			}
			// Groups 1 to 3 share one flow. The WRITE_SETTINGS grant is checked first: when it is
			// missing, requestWriteSettingsPermission stores the type and position, and
			// onActivityResult later calls applySoundWithPermission with them.
			// applySoundWithPermission then handles the storage permission before setAsSound runs.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							String share = describeTrack(ai);
							// Falls back to the app name inside R.string.listening_to when the
							// track description comes out empty.
							if (share.length() == 0) {
								share = getString(R.string.listening_to,
										AppUtils.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, share);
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
			}
			// Download-then-play. The item must exist, be downloadable and not be a live stream. A
			// play intent for AudioService is built with the track index, player type 0, playlist
			// id, manager prefix and optional title, and it also carries a PendingIntent that
			// reloads the saved playlist file. The play intent is itself wrapped in a
			// PendingIntent and handed to the cache download.
			case 11: {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					// Ensure that there is a valid item at the indicated position and
					// that it points to a streamable URL.
					if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream()) {
						break;
					}
					// A fresh request code from IdGenerator keeps each PendingIntent distinct,
					// since intents that differ only in extras are otherwise matched to the same
					// PendingIntent.
					int onDownloaded = IdGenerator.next();
					final String title = ai.title;
					// Ask the cache service to download the item, then hand it an
					// intent that plays the downloaded track.
					Intent playback = new Intent("com.obvavik.shelat.audio.action.PLAY", null, this, AudioService.class);
					playback.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", position);
					playback.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playback.putExtra("com.obvavik.shelat.extra.PLAYLIST_ID", playlist.id);
					}
					playback.putExtra("com.obvavik.shelat.extra.PLAYLIST_MANAGER_PREFIX", Audio94197_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playback.putExtra("com.obvavik.shelat.extra.TITLE", title);
					}
					Intent load = Audio94197_PlaylistManager.createLoadIntent(this, "Audio94197_playlist.json");
					PendingIntent onPlaylistLoaded = PendingIntent.getService(this,
						IdGenerator.next(), load, 0);
					playback.putExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT", onPlaylistLoaded);
					PendingIntent play = PendingIntent.getService(this, onDownloaded, playback, 0);
					if (play != null) {
						// With a bound cache service the download is requested directly; otherwise
						// a DOWNLOAD intent with FROM_URI, AUTOPLAY true and the wrapped play
						// intent starts the cache service.
						if (cacheService != null) {
							cacheService.download(ai.uri, false, true, play);
						} else {
							Intent auto = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							auto.putExtra("com.obvavik.shelat.extra.FROM_URI", ai.uri);
							auto.putExtra("com.obvavik.shelat.extra.AUTOPLAY", true);
							auto.putExtra("com.obvavik.shelat.extra.AUTOPLAY_INTENT", play);
							startService(auto);
						}
						eventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio94197");
					} else {
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Plain download with no autoplay, under the same eligibility test as group 11. It
			// goes through the bound cache service or, failing that, a DOWNLOAD intent with
			// AUTOPLAY false.
			case 12: {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						if (cacheService == null) {
							Intent auto = new Intent("com.obvavik.shelat.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							auto.putExtra("com.obvavik.shelat.extra.FROM_URI", ai.uri);
							auto.putExtra("com.obvavik.shelat.extra.AUTOPLAY", false);
							startService(auto);
						} else {
							cacheService.download(ai.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs a bound cache service; without one this group does nothing.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						cacheService.cancelDownload(ai.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both start the track at the position, exactly like a tap on the
			// row.
			case 14:
			case 15: {
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio94197");
				break;
			}
			// Pause is sent only when the shown list is the service's list and the position is its
			// current index. For any other row nothing is sent, but true is still returned.
			case 16: {
				boolean pause = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						pause = true;
					}
				}
				if (pause) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				boolean stop = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						stop = true;
					}
				}
				if (stop) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Rewind. For the service's current track, the service seeks to 0 and the cached
			// progress is zeroed. For any other row only the cached progress is zeroed, which
			// needs the cache service. The list redraws only when one of these ran.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						rewound = true;
					} else if (cacheService != null) {
						// Example: rewinding a row that is not current while the cache service is
						// unbound leaves rewound false, so nothing changes on screen.
						cacheService.setProgress(playlist.getUri(position), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes a downloaded item through the bound cache service, or sends a DELETE intent
			// with FROM_URI to start the cache service.
			case 19: {
				if (playlist != null) {
					AudioItem current = playlist.getItem(position);
					if (current != null) {
						// Delete or ask the cache service to delete a previously downloaded item.
						if (cacheService == null) {
							Intent delete = new Intent("com.obvavik.shelat.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.obvavik.shelat.extra.FROM_URI", current.uri);
							startService(delete);
						} else {
							cacheService.deleteDownload(current.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		// Reached by every handled group, so the framework treats the selection as consumed.
		return true;
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist matches
	 * it. Receivers, the seek bar and the play/pause buttons all gate on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Only the write-settings request code is handled here. A granted permission resumes the
	 * stored sound request, and every result is still passed to super afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (requestCode == REQUEST_CODE_ALLOW_MODIFY_SETTINGS) {
			// pendingRequestCode holds the sound type (1 ringtone, 2 notification, 3 alarm) and
			// pendingTrackIndex holds the playlist position. The argument order here matches
			// applySoundWithPermission(type, position). When the settings grant was refused, both
			// fall back to -1 so nothing is applied later.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, result);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the shown list to the service and starts it at the list's current index, or 0
	 * without a playlist. Previous and next go through the service only while it plays this list;
	 * otherwise they just move the local index and redraw. The shuffle button toggles and the
	 * repeat button cycles through the modes.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.obvavik.shelat.extra.TRACK_INDEX", index);
				intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio94197");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is on another list, previous() moves only this activity's index, so
			// the highlight changes without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast text.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
			}
		}
	}

	/**
	 * Receives the audio service's local broadcasts and updates the transport bar and list rows.
	 * Every broadcast is dropped unless the service is playing this activity's list, so events
	 * from another list never touch this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.obvavik.shelat.broadcast.STATE_CHANGED".equals(action)) {
				String stateChg = intent.getStringExtra("com.obvavik.shelat.extra.STATE");
				intent.getIntExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant, because valueOf
				// throws for a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateChg)) {
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked, unless it already reads no_track, which is
						// left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					// Preparing shows the service's now-playing text and resets the seek bar and
					// current time to zero before the new track starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// Update the list view so the item playing/paused indicator can change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obvavik.shelat.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is shown on the seek bar, whose max updatePlaybackUi set from
					// getDuration(), and is formatted by TimeFormatter for the time label.
					int position = intent.getIntExtra("com.obvavik.shelat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String displayedText = intent.getStringExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. A non-empty text is replaced by "" when
				// the service is stopped and the title is not already no_track, so a stopped
				// player does not show a stale title.
				if (displayedText != null && displayedText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						displayedText = "";
					}
				} else {
					displayedText = getString(R.string.no_track);
				}
				setTrackTitle(displayedText);
			} else if ("com.obvavik.shelat.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.obvavik.shelat.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title; a missing message leaves the title
				// unchanged.
				String error = intent.getStringExtra("com.obvavik.shelat.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.obvavik.shelat.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.obvavik.shelat.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Applies PlaylistManager results. LOADED and EXPANDED both replace the playlist field with
	 * the manager's current playlist while keeping the current repeat and shuffle modes. LOADED
	 * also saves the list and refreshes the playback UI, and NOT_LOADED falls back to expanding
	 * from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is worked out before the playlist field is replaced, so it tests
				// whether the service was free or already on the list being replaced.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				// Record the current RepeatMode and ShuffleMode so they can be preserved.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// The repeat and shuffle modes were read before this swap, so the new list
				// inherits them instead of whatever the manager stored.
				Playlist list = Audio94197_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded list is saved again at once through savePlaylist, which also
					// makes it the manager's current playlist.
					savePlaylist();
					// Update the service if the new list is the current one.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that failed, or found nothing fresh enough, rebuilds the list from the
				// track resource arrays.
				expandPlaylist();
			} else if ("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist list = Audio94197_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS");
				if (message != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// has an effect, which is to stop the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	private MetadataTask cacheLookup;

	/**
	 * When the refresh menu item does not exist yet, the request is remembered in
	 * progressWhenReady. onCreateOptionsMenu replays it, and the flag is also kept across
	 * recreation in the saved state.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			// Start the animation when the menu finishes creating.
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		progressWhenReady = false;
	}

	/**
	 * Seeds the manager with an empty playlist carrying the id, source, modes and owner class,
	 * then asks it to expand the four track resource arrays and save the result to the json file.
	 * The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.obvavik.shelat.Audio94197.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio94197_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio94197/playlist_47";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio94197_PlaylistManager.setCurrentPlaylist(builder.build());
		expand.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio94197_track_files);
		expand.putExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio94197_track_titles);
		expand.putExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio94197_track_descriptions);
		expand.putExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio94197_track_types);
		expand.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio94197_playlist.json");
		expand.putExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved json playlist, passing the maximum age in milliseconds.
	 * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent load = new Intent("com.obvavik.shelat.Audio94197.PlaylistManager.action.LOAD", null, this,
			Audio94197_PlaylistManager.class);
		load.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio94197_playlist.json");
		load.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	/**
	 * The current playlist is registered with the manager before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.obvavik.shelat.Audio94197.PlaylistManager.action.SAVE", null, this,
			Audio94197_PlaylistManager.class);
		save.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", "Audio94197_playlist.json");
		Audio94197_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 * On the first call the adapter is created, with this activity as both click and context-menu
	 * listener; later calls swap the playlist into the existing adapter. The saved scroll position
	 * is then restored. While the service is unbound, autoPlayTrack and playFirstOnConnect are
	 * left alone so onServiceConnected can act on them.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio94197));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on a different list.
				// Example: a service paused on this same list keeps its pause and the requested
				// track is not started.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is tried once only, whether or not it started, and it takes
				// priority over playFirstOnConnect.
				autoPlayTrack = -1;
			} else if (playFirstOnConnect) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			// Reached from both autoplay branches; the plain else returns before it.
			playFirstOnConnect = false;
		}
	}

	/**
	 * One static checker is shared by every instance and asked whether the "material" parent is
	 * reachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Order matters here. The control bar stub is inflated before any button lookup, the recycler
	 * view gets its layout manager before refreshList can run, and saved state is restored before
	 * the playlist source is chosen, because the saved flags steer that choice.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the app bar.
		setToolbarTitle(R.string.Audio94197_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID (-1) the inflated root keeps the id that its own layout gives it.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				// Unable to inflate the view.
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
		// Fixed means the view will not change dimensions as items are added/removed from it.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean wasShowingInfo = false;
		boolean wasGettingInfo = false;
		if (savedInstanceState != null) {
			// The saved key "PendingPermissionType" holds pendingTrackIndex and
			// "PendingRequestCode" holds pendingRequestCode. These reads must stay paired with the
			// writes in onSaveInstanceState.
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingInfo;
			// lastFailedUrl is restored so that a live stream whose status page already failed
			// does not start another network lookup after recreation.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			wasGettingInfo = pendingItem != null;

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
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launch = getIntent();
		if (launch != null) {
			// Allow the current intent to override the track.
			autoPlayTrack = savedInstanceState == null ? launch.getIntExtra("AutoPlayTrack", -1) : -1;
			launch.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;

		// When the manager is not already loading, an expandable list is loaded asynchronously,
		// and any other list is built synchronously from the four resource arrays and shown at
		// once.
		if (!Audio94197_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio94197_track_types, R.array.Audio94197_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It drops to 0 when a track-info
				// dialog was showing or being fetched before recreation.
				long maxAge = 24 * 60 * 60 * 1000;
				if (wasShowingInfo || wasGettingInfo) maxAge = 0;
				loadPlaylistIfStale(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio94197/playlist_47";
				Playlist.PlaylistBuilder resources = builder.fromResources(this,
						R.array.Audio94197_track_files,
						R.array.Audio94197_track_titles,
						R.array.Audio94197_track_descriptions,
						R.array.Audio94197_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.ownerClassName = getClass().getName();
				this.playlist = resources.build();
				refreshList();
			}
		} else {
			// While the manager is already busy, only a first creation works out the expandable
			// flag again; a recreated activity keeps the flags restored from saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio94197_track_types, R.array.Audio94197_track_files);
				// Trigger refreshing of the playlist items.
				needRefresh = playlistExpandable;
			}
			if (Audio94197_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			int currentOrientation = display.getRotation();
			displayRotation = currentOrientation;
		}
		// -1 makes applyTheme resolve its colors from the toolbar theme. onToolbarSwatchReady
		// applies them again later with the swatch text color.
		applyTheme(-1);
	}

	/**
	 * Cancels any running track-info lookup and drops the pending item and service reference
	 * before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		blinker.stop();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	private static boolean isStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	/**
	 * Only a device that reports PHONE_TYPE_NONE counts as lacking telephony; a missing
	 * TelephonyManager is treated as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The share entry is pinned to the app bar with an icon only when showShareAction is set, and
	 * removed otherwise. The refresh entry stays only when needRefresh is set, and a refresh
	 * requested before the menu existed starts its animation here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Refresh saves the list position before expanding again. The shuffle entries do not set
	 * consume, so those selections also reach super; the repeat entries are consumed only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio94197");
				consume = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consume = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				consume = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consume = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consume = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consume = true;
				}
				break;
			// Prefers the service's now-playing text, plus the uri for a remote current item.
			// Without a loaded track it describes the list's current item instead, and it falls
			// back to the app name when both give nothing.
			case R.id.share: {
				String shareString = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, title);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isRemote()) {
						if (shareString.length() > 0) {
							shareString += " ";
						}
						shareString += ai.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareString = describeTrack(playlist.getCurrentItem());
				}
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);
				consume = true;
				break;
			}
		}
		return consume || super.onOptionsItemSelected(item);
	}


	/**
	 * Checks the submenu entry that matches the current shuffle and repeat modes, which come from
	 * preferences first.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuTarget = shuffleMenu.findItem(itemId);
				if (menuTarget != null) {
					menuTarget.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuTarget = repeatMenu.findItem(itemId);
				if (menuTarget != null) {
					menuTarget.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the first fully visible row and the player state each time the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Acts only for an expandable playlist. An EXPANDED manager status starts a new expansion, and
	 * a SAVED status reloads the file when it is older than 24 * 60 * 60000 ms, one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio94197_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is over one day old.
				loadPlaylistIfStale(24 * 60 * 60000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The pending permission pair, failed url, track-info fields, refresh flags and title are all
	 * written so onCreate can rebuild the dialogs and menu state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PendingPermissionType", pendingTrackIndex);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		// pendingItem is written only when present, so after recreation onCreate reads null and
		// wasGettingInfo is false.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the info dialog only while it is showing; otherwise
		// the last stored trackInfoScrollY is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services together, guarded by serviceBound and serviceBinding so a bind already
	 * in flight is not repeated. It registers the three receivers only when they are not yet
	 * registered, then refreshes the playback UI, which shows the idle state until
	 * onServiceConnected fires.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.obvavik.shelat.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.obvavik.shelat.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound together with the audio service and is unbound with it in
			// onStop.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Create listeners/receivers.
			final IntentFilter audioFilter = new IntentFilter("com.obvavik.shelat.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.obvavik.shelat.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.obvavik.shelat.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.obvavik.shelat.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.obvavik.shelat.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.obvavik.shelat.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter playlistManagerFilter = new IntentFilter("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.obvavik.shelat.Audio94197.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio94197_activity_title);
	}

	/**
	 * The playlist is saved only when it is expandable and the manager is not already saving or
	 * expanding. The cache task is cancelled, both services are unbound, and the receivers are
	 * dropped so onStart registers fresh ones.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio94197_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even while a bind is only in flight, and resets all three binding flags
		// together.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// titleView and seekBar are cleared so that the next update looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_PENDING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen. It differs from the 1 to 3 used for
	 * storage permission requests, so onActivityResult can tell it apart.
	 */
	private static final int REQUEST_CODE_ALLOW_MODIFY_SETTINGS = 50;

	private boolean retainingConfig;

	TrackInfoTask infoTask;
	/**
	 * Written from the stream-info error callback and read by isNewFailedUrl; it is kept across
	 * recreation.
	 */
	volatile String lastFailedUrl;
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is open. It is cleared by the dialog's OK and cancel
	 * handlers and saved so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose track info is being fetched. It is set before the progress dialog is shown
	 * and cleared once a result arrives or the lookup is cancelled.
	 */
	AudioItem pendingItem;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private boolean playlistExpandable;
	private boolean playFirstOnConnect;

	/**
	 * False for null and for the last failed url. Example: once a stream's status page has failed,
	 * the next info request for that url skips the network and shows the empty info.
	 */
	private boolean isNewFailedUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * The pending dialog is an indeterminate progress dialog; cancelling it stops the lookup and
	 * removes the dialog so a new one is built next time. The info dialog keeps its inflated view
	 * in trackInfoView for onPrepareDialog to fill, and both OK and cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int dialog) {
		Dialog result = null;
		switch (dialog) {
			case DLG_PENDING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				result = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface pd) {
						// The cancel handler acts only while a lookup task exists.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DLG_PENDING_TRACK_INFO);
						}
					}
				});
				break;
			}
			case DLG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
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
			}
			default: {
				result = super.onCreateDialog(dialog);
				break;
			}
		}
		return result;
	}

	/**
	 * An absent or empty info result leaves only the item title. With metadata, the song title
	 * follows a blank line: for example, "Radio", a blank line, then "Song". Server status 0 reads
	 * as offline and any other value as online. Artist, album and year are always cleared;
	 * onTrackInfo sets a tagged track's afterwards.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String metaSource;
		if (info != null && info != TrackInfo2.empty()) {
			String sep = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
				item.title + sep + sep + info.getSongTitle() :
				item.title;
			metaSource = getString(info.status != 0 ?
				R.string.metadata_status_online :
				R.string.metadata_status_offline) + sep +
				getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + sep +
				getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners)) + sep +
				getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners)) + sep +
				getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			metaSource = "";
		}
		trackInfoShoutcast = metaSource;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a background callback. The task fields are cleared at once, and all
	 * dialog work is posted to the main-thread handler: remove the progress dialog, fill the
	 * fields, reset the scroll and show the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_PENDING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Three paths. A live stream with a url that has not failed before gets a StreamInfoTask2
	 * status lookup, while one that has failed shows empty info at once. An asset is read by
	 * AssetInfoTask from its file descriptor. Any other item goes to StreamInfoTask with its uri.
	 */
	private void initializeTrackInfoTask(final AudioItem item) {
		if (item.type.isLiveStream()) {
			if (isNewFailedUrl(item.uri)) {
				pendingItem = item;
				final Downloader.DownloadListener callback = new Downloader.DownloadListener() {
					@Override
					public void onDownloaded(TrackInfo2 info) {
						showTrackInfo(item, info);
					}

					@Override
					public void onError(String url, int code) {
						// Only NO_STATUS_PAGE and BAD_HTML are remembered as failures, so other
						// error codes allow a later retry of the same url.
						if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML) {
							lastFailedUrl = url;
						}
					}
				};
				StreamInfoTask2 sit = new StreamInfoTask2(callback);
				infoTask = sit;
				sit.execute(new String[]{item.uri});
			} else {
				showTrackInfo(item, TrackInfo2.empty());
			}
		} else {
			pendingItem = item;
			final TrackInfoCallback callback = new TrackInfoCallback() {
				@Override
				public void onTrackInfo(TrackInfo info) {
					// The dialog is shown first with empty stream info and the item's own title
					// and description; tag values, when present, are added by the posted runnable
					// below.
					showTrackInfo(item, TrackInfo2.empty());
					if (info != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
								// Removing and showing again rebuilds the dialog, so
								// onPrepareDialog runs with the artist, album and year just set.
								removeDialog(DLG_TRACK_INFO);
								showDialog(DLG_TRACK_INFO);
							}
						});
					}
				}
			};
			if (item.isAsset()) {
				AssetInfoTask ait = new AssetInfoTask(callback);
				infoTask = ait;
				try {
					String path = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
					// folder leaves the uri as the path.
					path = folder != null && !"".equals(folder) ? folder + "/" + path : path;
					ait.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
				} catch (IOException e) {
					// If the asset cannot be opened, the dialog still opens, showing only the
					// item's title and description.
					e.printStackTrace();
					infoTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DLG_PENDING_TRACK_INFO);
								fillTrackInfo(item, TrackInfo2.empty());
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DLG_TRACK_INFO);
							}
						});
					}
				}
			} else {
				StreamInfoTask sit = new StreamInfoTask(callback);
				infoTask = sit;
				sit.execute(new String[]{item.uri});
			}
		}
	}

	private View trackInfoView;

	/**
	 * For the info dialog, each of the five sections (heading, divider line and text) is shown
	 * only when its field is non-empty. For the pending dialog, the lookup is started from here,
	 * so it also restarts when the dialog is rebuilt after recreation with a restored pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DLG_TRACK_INFO: {
				if (showingTrackInfo) {
					if (trackInfoView == null) return;
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// The same visible-or-gone pattern repeats for the album, year, stream status
					// and description sections below.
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
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

							// Restore the saved scroll position once the view is laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after the view is laid out;
								// scrolling before layout would have no content to move.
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Without a pending item the progress dialog is removed on the next main-thread turn
			// and a toast reports that no info could be fetched.
			case DLG_PENDING_TRACK_INFO: {
				final AudioItem item = pendingItem;
				if (item != null) {
					initializeTrackInfoTask(item);
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DLG_PENDING_TRACK_INFO);
							Toast.makeText(Audio94197.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive color, while SHUFFLE keeps the current icon
	 * and uses the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int colorFilter;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = inactiveColor;
					break;
				case SHUFFLE:
					colorFilter = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The activity's list is shuffled whenever SHUFFLE is chosen. The service's list is reshuffled
	 * only when there is no activity list or its order differs from the activity's one. The mode is
	 * stored as a name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
				svcPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode call already reads the
				// new name.
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, with
	 * OFF in the inactive color and ALL_TRACKS in the active one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int colorFilter;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorFilter = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter and the playlist through its field. The mode is
	 * then stored under REPEAT_MODE, so getRepeatMode returns it from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both indicators are drawn from the modes as read from preferences.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A missing key yields OFF, so null comes back only when getPrefs() returns null. A stored
	 * name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		} else {
			repeatMode = null;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		} else {
			shuffleMode = null;
		}
		return shuffleMode;
	}

	/**
	 * Preferences win. The playlist, then the service, then OFF are tried only when getPrefs()
	 * yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

	/**
	 * Shuffle and repeat modes live in this named file, while the list position uses the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.obvavik.shelat.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * "Audio".toLowerCase() + "_event" gives "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reads "listIndex", written by savePlaybackState, defaulting to 0 (the top of the list).
	 */
	private void restoreListPosition() {
		// Restore the first visible position of the list.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Besides the scroll position, the playlist's player state name and current index are stored
	 * when a playlist exists.
	 */
	private void savePlaybackState() {
		// Save the first completely visible position of the list.
		if (layoutManager != null) {
			int last = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; that
			// case is stored as 0.
			int index = last != -1 ? last : 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Request codes 1 to 3 are the sound types passed to ActivityCompat.requestPermissions in
	 * applySoundWithPermission. pendingTrackIndex still holds the selected playlist position
	 * at this point. Both pending fields are reset after any result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A primary color of -1 means no swatch, leaving the control bar background as it is. The text
	 * color is always passed on, and -1 there makes applyTheme use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Looks up the seek bar on every call. While the service plays this list, it sets max and
	 * progress, fills both time labels, schedules progressUpdater when playing, installs the drag
	 * listener and sets the buttons. Otherwise it resets the bar, labels, buttons and title to the
	 * idle state and redraws the list.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Prefer the service's track title when nothing is shown yet.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String format;
					// A position of -1 shows 0 and "0:00"; the same -1 rule applies to the
					// duration label below.
					if (position != -1) {
						seekBar.setProgress(position);
						format = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						format = "0:00";
					}
					setCurrentTimeText(format);
					int duration = audioService.getDuration();
					format = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(format);
					if (audioService.isPlaying()) {
						// The first tick comes one second later; progressUpdater keeps posting
						// itself after that while playback continues.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Seek when the user drags the progress bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
						// fromUser filters out the setProgress calls made by the updater and
						// receivers, so only real drags seek the service.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private final Handler handler = new Handler();
	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// The updater stops rescheduling itself as soon as the service is no longer
				// playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, making the time blink
	 * while paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The label is forced visible after stopping, so a blink never leaves the time hidden. Nothing
	 * is done while the label has not been looked up yet.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stores the sound type and position first. Without storage permission, it shows a rationale
	 * dialog whose OK sends the request, or requests directly, in both cases with the type (1 to
	 * 3) as request code for onRequestPermissionsResult. With the permission already granted, it
	 * maps 1, 2 and 3 to ringtone, notification and alarm, applies the sound and clears the
	 * pending pair.
	 */
	private void applySoundWithPermission(int permissionType, int selectedIndex) {
		pendingRequestCode = permissionType;
		pendingTrackIndex = selectedIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldProvideRationale) {
				DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission.
								String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
								// The request code comes from the field, not the parameter,
								// because this listener runs later; the field must still hold the
								// type when OK is pressed.
								ActivityCompat.requestPermissions(Audio94197.this,
										permissions, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				String retryMessage = getString(R.string.file_save_permission_request);
				showConfirmDialog(retryMessage, retryListener, cancelListener);
			} else {
				// Request the permission; the result arrives in onRequestPermissionsResult.
				String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, permissionType);
			}
		} else {
			// Permission has already been granted.
			switch (permissionType) {
				// Any other type matches no case, so nothing is applied, but the pending pair is
				// still cleared.
				case 1: {
					int soundType = RingtoneManager.TYPE_RINGTONE;
					setAsSound(selectedIndex, soundType);
					break;
				}
				case 2: {
					int soundType = RingtoneManager.TYPE_NOTIFICATION;
					setAsSound(selectedIndex, soundType);
					break;
				}
				case 3: {
					int soundType = RingtoneManager.TYPE_ALARM;
					setAsSound(selectedIndex, soundType);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button id. Back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener retryListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder;
		builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, retryListener)
			.setNegativeButton(android.R.string.cancel, retryListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so this is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * Stores the pending pair, then asks for confirmation. OK opens the system screen for this
	 * package's write-settings grant; Cancel, back or an outside touch clears the pair.
	 */
	private void requestWriteSettingsPermission(int permissionType, int selectedIndex) {
		pendingRequestCode = permissionType;
		pendingTrackIndex = selectedIndex;
		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri names this app, so the settings screen opens on its own
						// entry.
						intent.setData(Uri.parse("package:com.obvavik.shelat"));
						// The result arrives in onActivityResult().
						startActivityForResult(intent, REQUEST_CODE_ALLOW_MODIFY_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		String retryMessage = getString(R.string.write_settings_permission_request);
		showConfirmDialog(retryMessage, retryListener, cancelListener);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream, and, for ringtones, that the device has telephony. Each
	 * failed check shows its own toast. Only then is SetRingtoneService started with the item,
	 * folder and sound type.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						int duration = Toast.LENGTH_LONG;
						String soundName = getSoundName(ringtoneType);
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, soundName),
							duration).show();
					} else {
						// Notification and alarm sounds are allowed without telephony; only the
						// ringtone type is refused.
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							int duration = Toast.LENGTH_LONG;
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
						} else {
							// The service gets the playlist folder as well, since item uris can be
							// relative to it.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.obvavik.shelat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.obvavik.shelat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundName = getSoundName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are mapped; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * A single Toast is created once and reused, with its text replaced on each call. Empty or
	 * null messages show nothing.
	 */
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
	 * False without a cache service or for a null or empty name; otherwise it checks for a file at
	 * the path the cache service gives for that name.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getPath(fileName)).exists();
	}

	// Hands the loaded playlist to the service, keeping the service's current
	// track selected when both lists hold the same tracks.
	private void syncServicePlaylist(Playlist list) {
		// Both callers assign playlist = list just before calling, so the playlist and list used
		// here are the same object.
		if (audioService != null && list != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// When the service's list is not equal to the new one but matches it, the new list
				// takes over the service's current track; when it does not match at all, the
				// method returns without handing the list to the service.
				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.matches(list)) {
						return;
					}
					// The service's index is kept only while it still points at the service's
					// current item. Otherwise that item is searched for in the new list, first as
					// an item and then by uri, and -1 results when it is missing or there is no
					// current item.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = list.indexOf(current);
							if (index == -1) {
								index = list.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new list before the service
				// receives it.
				list.playerState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Takes the service from the binder's serviceRef, marks it bound and refreshes the UI, then
	 * reconciles lists. A non-empty matching service list replaces this activity's list, while an
	 * empty or missing one receives this activity's list. Pending autoplay runs afterwards, and
	 * the mode indicators are drawn last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// Size 0 counts as no list, so the service then takes this activity's playlist.
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.matches(svcPlaylist)) {
						// Use the service's instance so the indexes and states match.
						playlist = svcPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(svcPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// Same priority as in refreshList: autoPlayTrack first, then playFirstOnConnect,
				// with both cleared once handled.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * statusText keeps the last title even when the view has not been found yet. It is saved in
	 * instance state and compared against no_track in several places.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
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
	 * At most one of the two buttons is visible, and pause shows only when the service is playing
	 * this list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 resolves the text color from the toolbar theme; when that theme resolves to 0,
	 * activeColor keeps its previous value. The shuffle and repeat indicators are drawn in the
	 * inactive color here until updateModeIndicators runs again.
	 */
	private void applyTheme(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}
		// Derive the inactive color from the toolbar theme.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		{
			ImageView play = (ImageView) findViewById(R.id.play);
			if (play != null) {
				play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView pause = (ImageView) findViewById(R.id.pause);
			if (pause != null) {
				pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView title = (TextView) findViewById(R.id.track_title);
			if (title != null) {
				title.setTextColor(activeColor);
			}
			TextView playTime = (TextView) findViewById(R.id.time_current);
			if (playTime != null) {
				playTime.setTextColor(activeColor);
			}
		}
		{
			ImageView prev = (ImageView) findViewById(R.id.prev);
			if (prev != null) {
				prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView next = (ImageView) findViewById(R.id.next);
			if (next != null) {
				next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			// Both indicators start inactive here whatever the current modes are.
			ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
			if (shuffle != null) {
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
			if (repeat != null) {
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView playTime = (TextView) findViewById(R.id.time_total);
			if (playTime != null) {
				playTime.setTextColor(activeColor);
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Defaults used until applyTheme resolves colors from the theme.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * -1 means no sound request is pending. The two fields are set together and cleared together
	 * across the settings screen and permission prompts.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * serviceBinding covers the time between bindService and onServiceConnected, so onStart does
	 * not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean blinkOn = false;

	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Toast toast = null;

	/**
	 * These flags decide which context-menu entries are added and whether their actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Null until the connection delivers it; most actions check it and fall back to doing nothing
	 * or sending an intent.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private int toolbarColor;
	private Playlist playlist;

	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;

	int appNameResId = -1;

	private int displayRotation = -1;
	/**
	 * -1 means no track was requested by the launch intent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection the cache service is switched to "audio_cache.dat" and asked to merge and
	 * delete "Audio94197_cache.dat". On disconnection the bound flag and cacheLookup are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchToCache("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio94197_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLookup = null;
		}
	};

	private boolean cacheBound;
	private CacheSyncTask cacheTask;
}
