package com.obvavik.shelat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Service which plays the tracks of a playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /* Running instance, for the static hooks the playlist managers call */
    static AudioService instance;

    /* Position in ms the next prepared track starts at */
    public int startPosition;

    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;

    /* Item loaded in the player, null if none */
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean streaming;

    /* Play request waiting for its playlist to be loaded by its manager */
    private boolean autoResume;
    private String pendingPlaylistId;
    private int pendingIndex;

    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
        }
    };

    //
    // Static hooks called by the playlist managers (on their worker thread)
    //

    public static void onPlaylistLoaded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /* The managers hand over the playlist as it was before expanding: the tracks being played stay */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    private static void replacePlaylist(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.adoptPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Take over a loaded playlist: the one a play request waits for, or a new copy of the one
     * being played (which keeps its modes, and its current track as setPlaylist gives it).
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (this.autoResume && TextUtils.equals(newPlaylist.id, this.pendingPlaylistId)) {
            this.autoResume = false;
            this.playlist = newPlaylist;
            play(this.pendingIndex);
        }
        else if (this.playlist != null && this.playlist != newPlaylist && this.playlist.matches(newPlaylist)) {
            newPlaylist.repeatMode = this.playlist.repeatMode;
            newPlaylist.shuffleMode = this.playlist.shuffleMode;
            newPlaylist.playerState = this.state;
            setPlaylist(newPlaylist);
        }
    }

    //
    // Service lifecycle
    //

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_playback", getString(R.string.audio_playback_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Cached tracks are played from the file the cache service holds
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(this.cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.obvavik.shelat.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.obvavik.shelat.extra.PLAYLIST_ID");

            // A request for a playlist the service does not hold waits for its manager to load it
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                PendingIntent loadIntent = intent.getParcelableExtra("com.obvavik.shelat.extra.PLAYLIST_LOAD_INTENT");
                this.autoResume = true;
                this.pendingPlaylistId = playlistId;
                this.pendingIndex = index;
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    this.autoResume = false;
                }
            }
            else {
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getNextAction().equals(action)) {
            skip(true);
        }
        else if (getPrevAction().equals(action)) {
            skip(false);
        }

        return START_NOT_STICKY;
    }

    //
    // Actions
    //

    public String getPlayAction() {
        return "com.obvavik.shelat.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.obvavik.shelat.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.obvavik.shelat.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.obvavik.shelat.audio.action.NEXT";
    }

    public String getPrevAction() {
        return "com.obvavik.shelat.audio.action.PREVIOUS";
    }

    /**
     * Play the track at index (the current one if index is negative); the paused track resumes.
     */
    private void play(int index) {
        if (this.playlist == null) {
            return;
        }

        if (this.playlist.isValidIndex(index)) {
            this.playlist.setCurrentIndex(index);
        }
        else if (this.playlist.getCurrentItem() == null) {
            // No track chosen yet: the first in play order
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
        }

        AudioItem item = this.playlist.getCurrentItem();
        if (this.state != PlaybackState.Stopped && this.currentItem.isSameTrack(item)) {
            if (this.state == PlaybackState.Paused) {
                this.player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }

        // Under SHUFFLE the track started here begins a new play order, so every track plays once
        if (this.playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
        }

        prepare(item);
    }

    private void pause() {
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Move to the next or previous track by user request and play it.
     */
    private void skip(boolean forward) {
        // At an end of the list the track plays on, unless the playlist wraps round
        if (forward ? this.playlist.next(Playlist.AdvanceReason.MANUAL) : this.playlist.previous()) {
            prepare(this.playlist.getCurrentItem());
        }
    }

    /**
     * Load the item into a new player and start preparing it.
     */
    private void prepare(AudioItem item) {
        releasePlayer();
        this.currentItem = item;
        if (item == null) {
            stop();
            return;
        }

        this.player = new MediaPlayer();
        this.player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnSeekCompleteListener(this);
        this.streaming = false;

        try {
            if (item.isAsset()) {
                String folder = this.playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    fd.close();
                }
            }
            else if (this.audioCacheService != null && this.audioCacheService.isDownloaded(item.uri)
                     && new File(this.audioCacheService.getPath(item.uri)).exists()) {
                this.player.setDataSource(this.audioCacheService.getPath(item.uri));
            }
            else {
                // Remote tracks and live streams are played from their address
                this.streaming = true;
                this.player.setDataSource(item.uri);
            }

            this.player.prepareAsync();
        }
        catch (IOException e) {
            fail();
            return;
        }

        broadcast(new Intent("com.obvavik.shelat.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.obvavik.shelat.broadcast.NOW_PLAYING_TEXT_CHANGED")
            .putExtra("com.obvavik.shelat.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
    }

    /**
     * The current track cannot be played: stop and report it.
     */
    private void fail() {
        stop();
        broadcast(new Intent("com.obvavik.shelat.broadcast.ERROR")
            .putExtra("com.obvavik.shelat.extra.ERROR_MESSAGE",
                getString(R.string.error_unable_to_play_track, this.currentItem.title)));
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    //
    // Player callbacks
    //

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (this.startPosition > 0) {
            mp.seekTo(this.startPosition);
            this.startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist decides what follows under its repeat and shuffle modes
        if (this.playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            prepare(this.playlist.getCurrentItem());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent("com.obvavik.shelat.broadcast.POSITION_CHANGED")
            .putExtra("com.obvavik.shelat.extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    //
    // State and broadcasts
    //

    private void setState(PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }

        // Foreground with a notification reopening the playlist's screen while playing
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
        else {
            stopForeground(true);
        }

        broadcast(new Intent("com.obvavik.shelat.broadcast.STATE_CHANGED")
            .putExtra("com.obvavik.shelat.extra.STATE", state.name()));
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
            .setContentTitle(getNowPlayingText())
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .setShowWhen(false);

        if (this.playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, this.playlist.ownerClassName)
                .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        return builder.build();
    }

    private void broadcast(Intent intent) {
        this.localBroadcastManager.sendBroadcast(intent);
    }

    //
    // Called by the bound screens
    //

    public void seekTo(int position) {
        if (hasTrack()) {
            this.player.seekTo(position);
        }
    }

    /* Position in ms, -1 without a prepared track */
    public int getPosition() {
        return hasTrack() ? this.player.getCurrentPosition() : -1;
    }

    /* Duration in ms, -1 without a prepared track */
    public int getDuration() {
        return hasTrack() ? this.player.getDuration() : -1;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return this.state == PlaybackState.Playing || this.state == PlaybackState.Paused;
    }

    /* True when the current track plays from its address rather than from a file */
    public boolean isStreaming() {
        return this.streaming;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /*
     * A new copy of the playlist being played gets the playing track where it has none or another
     * chosen, and under SHUFFLE a new play order from it, as play() gives, unless it keeps the one
     * being played
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist != null && playlist.matches(this.playlist)) {
            int index = playlist.indexOf(this.currentItem);
            if (playlist.getCurrentIndex() == -1 || (playlist != this.playlist && index != -1
                    && !AudioItem.areSame(playlist.getCurrentItem(), this.currentItem))) {
                playlist.setCurrentIndex(index);
            }
            if (playlist != this.playlist && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && !playlist.hasSameOrder(this.playlist)) {
                playlist.shuffle();
            }
        }
        this.playlist = playlist;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return this.currentItem != null ? this.currentItem.title : "";
    }

    /* Whether a play request waiting for its playlist still runs once the playlist is loaded */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }
}
