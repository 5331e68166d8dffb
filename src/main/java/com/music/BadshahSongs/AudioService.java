/*
 * Plays one playlist at a time through a single MediaPlayer that is rebuilt for every track.
 * Control comes in through onStartCommand actions and through the static hooks the playlist
 * manager calls; both lead to onPlay or playOrStop, which choose a source, prepare asynchronously
 * and let the player callbacks move the state. All state changes run on the main thread, because
 * the static hooks post their work through the handler. Clients can read state through the getters
 * while bound, and every change is also broadcast, so listeners need not poll.
 */
package com.music.BadshahSongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the items of its playlist with a MediaPlayer. Commands
 * arrive as intents with the actions "com.music.BadshahSongs.audio.action.*"; every change of
 * state, track, text or position is sent as a local broadcast (category DEFAULT). Asset items are
 * read from playlist.folder in the app's assets, every other item by its URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync to onPrepared, and isPrepared treats it as not loaded, so
     * duration and position read -1 during it.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The running instance, set in onCreate and cleared in onDestroy, so the playlist manager can
     * hand a loaded playlist to it. Volatile because the manager calls from its worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Taken from the starting intent and sent in every STATE_CHANGED broadcast; it is kept when a
     * later intent omits it.
     */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /** The item the player was last given; it stays after a stop. */
    private AudioItem currentItem;
    private boolean autoPlay = true;
    /** A PLAY that waits for its playlist to be loaded. */
    private Intent pendingPlay;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so posted work runs on the same thread as onStartCommand.
     */
    private Handler handler;

    /**
     * Called by the playlist manager, on its worker thread, for every playlist it loads. When a
     * PLAY waits for a playlist with this id, the running service takes the playlist and plays
     * the requested track on the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so an onDestroy clearing instance meanwhile cannot make it null
        // halfway through.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // pendingPlay is read inside the posted task on the main thread, so a command
                    // that cleared it in the meantime wins.
                    final Intent request = service.pendingPlay;
                    // A playlist with a null or different id is ignored, and the request goes on
                    // waiting.
                    if (request != null && loaded.id != null && loaded.id.equals(
                            request.getStringExtra("com.music.BadshahSongs.extra.PLAYLIST_ID"))) {
                        service.pendingPlay = null;
                        service.setPlaylist(loaded);
                        service.onPlay(request);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist manager, on its worker thread, with each playlist it expands. A
     * service that holds an earlier version of it (isSameAs) takes the expanded one on the main
     * thread, so it plays the new tracks even when no activity hands them over.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist object is swapped; the current track keeps playing, and
                    // the next one is taken from the expanded playlist.
                    if (expanded.isSameAs(service.playlist)) {
                        service.setPlaylist(expanded);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // Published last, after the handler exists, because the static hooks use service.handler
        // as soon as they see the instance.
        instance = this;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets its own ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Read before the action is handled, so the state broadcasts this command sends
            // already carry the new player type.
            playerType = intent.getIntExtra("com.music.BadshahSongs.extra.PLAYER_TYPE", playerType);
            // Any later command replaces a PLAY that still waits for its playlist.
            pendingPlay = null;
            if (getPlayAction().equals(action)) {
                onPlay(intent);
            } else if (getPauseAction().equals(action)) {
                if (state == PlaybackState.Playing) {
                    // PAUSE acts only while Playing; during Preparing it is ignored, and playback
                    // still starts in onPrepared.
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                // With no playlist, -1 makes playOrStop stop.
                playOrStop(playlist == null ? -1 : playlist.next(Playlist.Advance.MANUAL));
            } else if (getPreviousAction().equals(action)) {
                playOrStop(playlist == null ? -1 : playlist.previous());
            }
        }
        // Not sticky, so after the process is killed the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The check leaves a newer instance's reference in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX (the playlist's current index when absent, the first track when that is
     * -1). A PLAY naming a PLAYLIST_ID the service does not hold is kept, and its
     * PLAYLIST_LOAD_INTENT is sent; onPlaylistLoaded finishes it. A paused track is resumed.
     */
    private void onPlay(final Intent intent) {
        final String playlistId = intent.getStringExtra("com.music.BadshahSongs.extra.PLAYLIST_ID");
        // A null PLAYLIST_ID skips loading and plays from whatever playlist is held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            final PendingIntent loadIntent =
                    intent.getParcelableExtra("com.music.BadshahSongs.extra.PLAYLIST_LOAD_INTENT");
            // Without a load intent the request is dropped rather than stored, and nothing plays.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                    // Stored only after send succeeds, so a cancelled PendingIntent leaves no
                    // waiting request.
                    pendingPlay = intent;
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // Example: with TRACK_INDEX absent and a current index of -1, the index becomes 0, the
        // first track.
        int index = intent.getIntExtra("com.music.BadshahSongs.extra.TRACK_INDEX", playlist.getCurrentIndex());
        if (index == -1) {
            index = 0;
        }
        // The player resumes only when the paused item equals the requested one; any other track
        // restarts through playOrStop.
        if (state == PlaybackState.Paused && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playOrStop(index);
        }
    }

    /**
     * Starts preparing the item at index, or stops when there is none (index -1 included).
     */
    private void playOrStop(final int index) {
        final AudioItem item = (playlist == null ? null : playlist.getItem(index));
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before a new one is made, so at most one MediaPlayer exists
        // at a time.
        releasePlayer();
        currentItem = item;
        // TRACK_CHANGED is sent before loading, so listeners hear of the new track even when its
        // source then fails.
        broadcast(newBroadcast("com.music.BadshahSongs.broadcast.TRACK_CHANGED"));
        broadcast(newBroadcast("com.music.BadshahSongs.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.music.BadshahSongs.extra.NOW_PLAYING_TEXT", item.title));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The asset path is the playlist folder, a slash and the item's uri, and the
                // descriptor is closed once setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // A link downloaded into the shared cache plays from its cached file.
                final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // The cached path is used only when the item is merged and its file exists; for
                // example, a merged item whose file was deleted falls back to item.uri.
                final String cached = cache != null && cache.getItem(item.uri).merged ? cache.getItemPath(item.uri) : "";
                player.setDataSource(cached.length() > 0 && new File(cached).exists() ? cached : item.uri);
            }
        } catch (IOException e) {
            fail(item);
            return;
        }
        // Preparing is announced first, then onPrepared starts the player and moves the state to
        // Playing.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist's repeat and shuffle modes choose the next track; -1 stops.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        playOrStop(playlist == null ? -1 : playlist.next(Playlist.Advance.COMPLETED));
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // currentItem is the item this player was given, so the message names the failing track.
        // Returning true marks the error as handled, so onCompletion is not called as well.
        fail(currentItem);
        return true;
    }

    /**
     * Stops and sends ERROR with the text that names the track.
     */
    private void fail(final AudioItem item) {
        // The Stopped broadcast goes out before ERROR, so listeners see the state change first.
        stop();
        broadcast(newBroadcast("com.music.BadshahSongs.broadcast.ERROR")
                .putExtra("com.music.BadshahSongs.extra.ERROR_MESSAGE",
                        getString(R.string.error_unable_to_play_track, item.title)));
    }

    private void stop() {
        // currentItem is kept, so getNowPlayingText still names the last track after a stop.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Clearing the field makes a second release call do nothing.
            player = null;
        }
    }

    private void setState(final PlaybackState newState) {
        // Every call broadcasts, even for the state already held, unlike AudioCacheMap.setStatus.
        state = newState;
        broadcast(newBroadcast("com.music.BadshahSongs.broadcast.STATE_CHANGED")
                .putExtra("com.music.BadshahSongs.extra.STATE", newState.name())
                .putExtra("com.music.BadshahSongs.extra.PLAYER_TYPE", playerType));
    }

    private Intent newBroadcast(final String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void broadcast(final Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    PlaybackState getState() {
        return state;
    }

    /** True while a track is loaded in the player: Playing or Paused. */
    boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a live-stream item is loaded. */
    boolean isStreaming() {
        // Example: a paused live stream counts as streaming, but once stopped it does not, even
        // though currentItem remains.
        return !isStopped() && currentItem != null && currentItem.type.isLiveStream();
    }

    int getDuration() {
        // Returns -1 when no track is loaded, including during Preparing.
        return isPrepared() ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the loaded track and sends POSITION_CHANGED; does nothing when none is loaded.
     */
    void seekTo(final int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            // The broadcast carries the requested position in milliseconds.
            broadcast(newBroadcast("com.music.BadshahSongs.broadcast.POSITION_CHANGED")
                    .putExtra("com.music.BadshahSongs.extra.SEEK_POSITION", ms));
        }
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Stores the flag callers set; playback here does not depend on it. */
    void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        // The mode is stored on the playlist, so it is lost when no playlist is held, and a new
        // playlist brings its own mode.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * onStartCommand compares incoming actions against these strings, so senders must use exactly
     * the same ones.
     */
    String getPlayAction() {
        return "com.music.BadshahSongs.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.music.BadshahSongs.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.music.BadshahSongs.audio.action.STOP";
    }

    String getNextAction() {
        return "com.music.BadshahSongs.audio.action.NEXT";
    }

    String getPreviousAction() {
        return "com.music.BadshahSongs.audio.action.PREVIOUS";
    }
}
