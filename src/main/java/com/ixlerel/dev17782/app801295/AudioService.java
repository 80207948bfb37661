/*
 * Plays one playlist's tracks through a MediaPlayer on the main thread. Started intents arrive in
 * onStartCommand and go to onPlay, togglePause, stop or moveTo. play builds a fresh player for
 * each track and prepares it asynchronously; onPrepared starts it, onCompletion asks the playlist
 * for the next index, and errors go through fail, which stops and reports. The state is kept in a
 * field, copied into the static playlist's playbackState and broadcast on every change. A PLAY for
 * a playlist that is not held yet waits in pendingPlay until setPlaylist, called from another
 * thread, posts playPending to the main looper.
 */
package com.ixlerel.dev17782.app801295;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer, driven by started intents (the ACTION_*
 * constants) and read by bound clients. Every change is told through local broadcasts.
 * <p>
 * The playlist is static, so the playlist manager (which has no instance) and bound clients reach
 * the same one.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared; only Playing and Paused have a player that can
     * report or change position.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /**
     * The package name prefixes every action, broadcast and extra name.
     */
    private static final String PREFIX = "com.ixlerel.dev17782.app801295.";
    /**
     * onStartCommand dispatches on these six actions; any other action does nothing.
     */
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * Sent through broadcast, so each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * A missing track index reads as -1, which onPlay takes to mean the current or resumed track.
     */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Volatile because setPlaylist writes it off the main thread while the service reads it on the
     * main thread.
     */
    private static volatile Playlist playlist;
    /** The created service, told when the playlist it waits for arrives through setPlaylist. */
    private static volatile AudioService instance;

    /**
     * Kept until a START or PLAY intent carries a new value, and sent with every state broadcast.
     */
    public int playerType;
    /**
     * Read only when an ACTION_START arrives.
     */
    private boolean autoStart;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * Null whenever no track is loaded; getCurrentPosition, hasCurrentTrack and isStreaming rely
     * on that.
     */
    private AudioItem currentItem;
    /** A PLAY for a playlist that was not held yet; replayed when setPlaylist brings it. */
    private Intent pendingPlay;
    /**
     * Bound to the main looper so playPending touches pendingPlay and the player on the same
     * thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        final AudioService service = instance;
        // With no created service, or a null playlist, the new value is only stored and nothing is
        // replayed.
        if (service != null && newPlaylist != null) {
            // The playlist manager calls this on its worker thread.
            service.handler.post(new Runnable() {
                public void run() {
                    service.playPending();
                }
            });
        }
    }

    /** Replaces the held playlist with a newer form of it, keeping its current index and state. */
    public static void refreshPlaylist(Playlist newPlaylist) {
        Playlist held = playlist;
        // A playlist with another id is ignored and the held one stays in place.
        if (held != null && held.matches(newPlaylist)) {
            // The held index carries over only when it exists in the new list; held index 5 with a
            // 3-item list keeps the new list's own index.
            if (newPlaylist.isValidIndex(held.getCurrentIndex())) {
                newPlaylist.setCurrentIndex(held.getCurrentIndex());
            }
            newPlaylist.playbackState = held.playbackState;
            playlist = newPlaylist;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets setPlaylist reach the service to replay a waiting PLAY.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if no newer service has already replaced it.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as carrying no action.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Auto-start never restarts a paused or preparing track and needs a valid current
            // index.
            if (autoStart && state == PlaybackState.Stopped && playlist != null
                    && playlist.isValidIndex(playlist.getCurrentIndex())) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            togglePause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous and advance return -1 when there is no such track, which moveTo ignores.
            if (playlist != null) moveTo(playlist.previous());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) moveTo(playlist.advance(Playlist.AdvanceType.MANUAL));
        }
        // START_NOT_STICKY keeps the system from recreating the service after killing it unless
        // new intents arrive.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without a playlist id always applies to the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The track belongs to a playlist that is not held: have it loaded, then play.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // Stored before the load is sent so setPlaylist can replay it; a later PLAY for an
                // unheld playlist replaces it. With no load intent the request is dropped.
                pendingPlay = intent;
                String title = intent.getStringExtra(EXTRA_TITLE);
                // Shows the title while the playlist is still loading.
                if (title != null) broadcastNowPlayingText(title);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlay = null;
                }
            }
            return;
        }
        if (playlist == null) return;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // When a track is active and the request names no track or the same one, nothing restarts:
        // Paused resumes, while Playing and Preparing are left alone.
        if (state != PlaybackState.Stopped
                && (index == -1 || AudioItem.isSameTrack(playlist.getItem(index), currentItem))) {
            // The track already in the player goes on from where it is.
            if (state == PlaybackState.Paused) togglePause();
            return;
        }
        // With no index and no current track, playback starts at 0.
        if (index == -1) index = Math.max(0, playlist.getCurrentIndex());
        play(index);
    }

    private void playPending() {
        Intent intent = pendingPlay;
        // Replays only when the arriving playlist has the same id as the waiting request;
        // otherwise the request keeps waiting.
        if (intent != null && playlist != null
                && ObjectUtils.equal(intent.getStringExtra(EXTRA_PLAYLIST_ID), playlist.id)) {
            pendingPlay = null;
            onPlay(intent);
        }
    }

    /**
     * Plays the track when something is playing or paused; otherwise only selects it, telling the
     * unchanged state again so that lists redraw the selection.
     */
    private void moveTo(int index) {
        // The playlist has already moved its current index, so while stopped only the selection is
        // announced.
        if (index == -1) return;
        if (state == PlaybackState.Stopped) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            setState(PlaybackState.Stopped);
        } else {
            play(index);
        }
    }

    private void play(int index) {
        // An invalid index returns before the current player is touched.
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        releasePlayer();
        // Set before opening the source, so a failed track still becomes the selected one.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Folder "audio" with location "a.mp3" gives "audio/a.mp3"; a null or empty folder
                // uses the location as is.
                String path = (folder == null || folder.length() == 0) ? item.location : folder + "/" + item.location;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The caller owns the descriptor passed to setDataSource and may close it once
                    // that call returns.
                    afd.close();
                }
            } else {
                player.setDataSource(item.location);
            }
            // Listeners hear of the track, then Preparing, then its title, all before preparation
            // starts.
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            setState(PlaybackState.Preparing);
            broadcastNowPlayingText(getNowPlayingText());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void togglePause() {
        // In Preparing or Stopped a toggle does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // The pause position lets listeners show a progress position that no longer advances.
            Intent position = new Intent(BROADCAST_POSITION_CHANGED);
            position.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
            broadcast(position);
        } else if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /** Stops and tells why: the title of the track that could not be played. */
    private void fail() {
        // Read before stop clears currentItem.
        String title = currentItem.title;
        stop();
        broadcastError(getString(R.string.unable_to_play, title));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so that a second release does nothing.
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets ONE_TRACK repeat the finished track; -1 means the list is exhausted and
        // playback stops.
        int next = (playlist != null) ? playlist.advance(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (next == -1) stop();
        else play(next);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Copied into the playlist so refreshPlaylist can carry the state over to a newer copy.
        if (playlist != null) playlist.playbackState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's filter matches only if it lists every category the intent carries, so
        // receivers must include DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void setAutoStart(boolean autoStart) {
        // Takes effect at the next ACTION_START.
        this.autoStart = autoStart;
    }

    /**
     * Lets clients build control intents from the service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The play position in ms, 0 while preparing, -1 without a track. */
    public int getCurrentPosition() {
        if (currentItem == null) return -1;
        // The player is queried only in states where one is prepared; Preparing reports 0.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) return player.getCurrentPosition();
        return 0;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Playing, or about to. */
    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    /** The current track comes from a URL rather than from the app's assets. */
    public boolean isStreaming() {
        // False when no track is loaded.
        return currentItem != null && !currentItem.isAsset();
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        // Falls back to the no-track string when nothing is loaded.
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored without a playlist; advance and previous read it.
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Reports SEQUENTIAL when no playlist is held.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Takes the current track back to its start. */
    public void reset() {
        // A paused track stays paused at position 0; in any other state nothing happens.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(0);
            Intent position = new Intent(BROADCAST_POSITION_CHANGED);
            position.putExtra(EXTRA_SEEK_POSITION, 0);
            broadcast(position);
        }
    }
}
