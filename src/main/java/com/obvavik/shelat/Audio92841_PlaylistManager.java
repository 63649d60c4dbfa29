package com.obvavik.shelat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.obvavik.shelat.Playlist.PlaylistBuilder;
import com.obvavik.shelat.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous, long-running playlist operations
 * in a background thread.
 * 
 * Use {@link #createLoadIntent(Context, String)} to create an intent holding data for loading a
 * playlist asynchronously from a file. Use {@link #isLoadingOrExpanding(ContextWrapper)} to check
 * the load/expand status after deploying the load intent.
 * 
 * Emits a broadcast {@code Intent} using a {@link LocalBroadcastManager}
 * when an attempt to load a {@link Playlist} has finished as follows:
 * <ul>
 * <li>{@code com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.PLAYLIST_LOADED} on success,
 * along with {@code com.obvavik.shelat.PlaylistManager.extra.FILENAME} and
 * {@code com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID}.</li>
 * <li>{@code com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED} along with
 * {@code com.obvavik.shelat.PlaylistManager.extra.STATUS}, for which you call
 * {@link Intent#getStringExtra(String)} on the {@link Intent} that's passed to the broadcast
 * {@link android.content.BroadcastReceiver}. The string's value is derived from
 * {@link PlaylistStatus#NOT_FOUND}.{@link Enum#name()}, {@link PlaylistStatus#STALE}.
 * {@link Enum#name()} or {@link PlaylistStatus#ERROR_LOADING}.{@link Enum#name()}.
 * </ul>
 * 
 * After a successful expansion of the current {@link Playlist}, the expanded playlist replaces the
 * current one and {@code com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.PLAYLIST_EXPANDED}
 * is broadcast; it is then saved if the expand intent asked for it.
 * 
 * A successful save broadcasts
 * {@code com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.PLAYLIST_SAVED}; failures broadcast
 * {@code com.obvavik.shelat.Audio92841.PlaylistManager.broadcast.ERROR}.
 */
//có kế thừa trực tiếp từ IntentService
public class Audio92841_PlaylistManager extends IntentService {
	//dùng để quản lí broadcast 
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared by every caller of
	 * getCurrentPlaylist and setCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist = null; //playlist hiện tại
	private volatile PlaylistLoader loader;//bộ nạp của playlist
	private volatile PlaylistBuilder expander;//bộ mở rộng playlist

	//constructor
	public Audio92841_PlaylistManager() {
		super("Audio92841_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) { 
		// This literal must equal getActionPrefix() + "action.LOAD", otherwise onHandleIntent
		// ignores the intent.
		Intent loadIntent = new Intent("com.obvavik.shelat.Audio92841.PlaylistManager.action.LOAD", null, context, Audio92841_PlaylistManager.class);
		loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		//0: không giới hạn tuổi của file
		long maxAgeMillis = 0;
		// Because this extra is always set, the 24-hour default in onHandleIntent never applies to
		// intents built here.
		loadIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		return loadIntent;
	}
	//Load playlist từ file
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader(); //khởi tạo playlist loader
		Playlist playlist = null;
		if (loader != null) {
			//phía dưới là nhận biết loại lỗi
			try { //try/catch lỗi thường xảy ra, khi đọc file
				//ability to discard files that are (too) old file 
				long now = System.currentTimeMillis();//trả về số mili giây tính từ 1/1/1970
				long fileAgeMillis;
				loader.load(this, filename);
				// On a cancelled or failed open, the method returns null and leaves the status as
				// the caller set it.
				if (!loader.isCancelled() && (!loader.hasFailed())) {
					// A negative age means the timestamp is in the future; it is treated as stale.
					// Example: with a limit of 86,400,000 ms, a file written 25 hours ago has an
					// age of 90,000,000 ms and is stale.
					fileAgeMillis = now - loader.timestamp;
					if (maxAgeMillis > 0) {
						if ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							//finish here w/o parsing playlist file
							return playlist;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller publishes the playlist through
					// setCurrentPlaylist and the broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} 
			//bắt lỗi cho playlist
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); 
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so other components can query the state
	 * without a service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		//giá trị mặc định
		PlaylistStatus enumStatus=PlaylistStatus.UNKNOWN;
		//Trong file xml lưu string, chỉ cho ứng dụng đọc, ghi
		SharedPreferences prefs = cw.getSharedPreferences("com.obvavik.shelat.Audio92841.PlaylistManager", Context.MODE_PRIVATE);
		
		//mặc định UNKNOWN
		if ((prefs!=null) && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			enumStatus=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return enumStatus;
	}

	//trả về tiền tố của các action
	public static String getActionPrefix() {
		return "com.obvavik.shelat.Audio92841.PlaylistManager.";
	}
	
	//đoạn này set current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//lưu playlist vào file
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			//khỏi tạo lại loader theo playlistloader
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	//thiết lập trạng thái PlaylistStatus
	private void setStatus(PlaylistStatus status) {
		// The field and the preference are updated together. commit() is synchronous, so
		// readStatus sees the new value as soon as this returns.
		this.status = status;
		//lưu trạng thái
		persistStatus("STATUS", status);
	}

	//gửi broadcast khi lưu
	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		//qua trình gửi broadcast
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	//lưu trữ trạng thái của PlaylistStatus
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.obvavik.shelat.Audio92841.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	//gửi broadcast thông báo lỗi
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix()+"broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from the field, so setStatus must run before this method is called.
		broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	//trả về playlist hiện tại
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	//kiểm tra trạng thái expand
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		boolean loadingOrExpanding = 
		((status == PlaylistStatus.LOADING) ||
		(status == PlaylistStatus.EXPANDING));
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		boolean savingOrExpanding = 
		((status == PlaylistStatus.SAVING) ||
		(status == PlaylistStatus.EXPANDING));
		return savingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//khởi tạo broadcast manager cục bộ
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//if saving now, don't cancel the loader
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				//đang load list cho các bài hát, ...
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				//tuổi tối đa của file playlist
				final long maxAgeMillis = intent.getLongExtra("com.obvavik.shelat.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));
				if ((filename == null || ("".equals(filename)))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				//nếu filename khác rỗng thì load Playlist 
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				//việc nạp hoặc mở rộng đã bị huỷ
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				//broadcast thành công
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so receivers that call
						// getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						//tên file 
						broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
						//tên nhận dạng của playlist 
						broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}	
				}
				//broadcast lỗi
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					//trạng thái của playlist
					broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.STATUS", status.name());
					//filename
					broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// All four resource ids must be supplied. 0 is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.obvavik.shelat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
					// Only an empty filename disables saving. A null filename still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					boolean saveExpandedPlaylist = (!"".equals(filename)) ? intent.getBooleanExtra("com.obvavik.shelat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								//chép các giá trị của playlist hiện tại sang bộ mở rộng
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expansion is reported as cancelled even if expand returned a
					// playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//gán giá lại cho currentPlaylist
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.obvavik.shelat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveExpandedPlaylist) {
							savePlaylist(playlist, filename);
							return;
						}
					} 
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.obvavik.shelat.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//do nothing: actual cancel operations are in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while onHandleIntent is still busy. super still queues the intent, where it does
			// nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) { 
					loader.state = PlaylistLoader.LoaderState.CANCELLED; // cancelled
				}
				if (expander != null) {
					expander.cancel();
				}			
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
}
