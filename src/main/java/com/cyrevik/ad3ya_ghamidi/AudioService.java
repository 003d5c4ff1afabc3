/*
 * Runs the app's audio playback as a started and bound service. Commands arrive as intents in
 * onStartCommand. A PLAY for a playlist the service does not hold sends the playlist's load intent
 * and waits until offerPlaylist hands that playlist over through the static instance. play opens a
 * MediaPlayer source and prepares it in the background, onPrepared seeks and starts, and
 * onCompletion asks the playlist for the next track. Every state change goes through setState,
 * which broadcasts it and keeps the notification in step, and playback positions are saved in the
 * cache map registered as audio_cache.dat.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer: bundled assets, local files, downloads that
 * the audio cache holds, or streamed URLs. Its state goes out as local broadcasts, and a
 * foreground notification shows while a track is playing or paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared; Stopped means no player and
     * no current item.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.cyrevik.ad3ya_ghamidi.audio.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String BROADCAST_PREFIX = "com.cyrevik.ad3ya_ghamidi.broadcast.";
    private static final String EXTRA_PREFIX = "com.cyrevik.ad3ya_ghamidi.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 24008;

    /**
     * The running instance, for the playlist manager's static callbacks. Set in onCreate and
     * cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Position in ms where the next started track begins. It is used up by that track.
     */
    public int startIndex;
    /**
     * A started track resumes at its stored progress until a client turns this off.
     */
    private boolean restorePosition = true;
    /**
     * Only setState changes it, and setState copies it to the playlist.
     */
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; every call that needs a prepared
     * player checks it.
     */
    private boolean prepared;
    /**
     * True when the current track plays from its remote address rather than from a file.
     */
    private boolean streaming;
    /**
     * The playlist id and index of a PLAY request that waits for its playlist to be loaded.
     */
    private String pendingPlaylistId;
    /**
     * Read only when pendingPlaylistId matches a delivered playlist.
     */
    private int pendingIndex;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so playlist handoffs from other threads run on the same thread as
     * the commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public String getStartAction() { return ACTION_START; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPrevAction() { return ACTION_PREV; }
    public String getNextAction() { return ACTION_NEXT; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A START without a track index is the bind intent: it names nothing to play.
        if (ACTION_START.equals(action) && intent.hasExtra(EXTRA_TRACK_INDEX)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            // Asking again for the paused track resumes it where it stopped instead of reopening
            // it.
            if (state == PlayerState.Paused && playlist != null
                    && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PLAY.equals(action)) {
            String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            // A held playlist with the same id plays at once; otherwise the request waits in the
            // pending fields.
            if (playlist != null && id != null && id.equals(playlist.id)) {
                play(index);
            } else {
                pendingPlaylistId = id;
                pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                try {
                    // The request completes only when onPlaylistLoaded or onPlaylistExpanded later
                    // delivers a playlist with this id; a cancelled load intent drops it.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // The playlist moves its own current index, and play then opens whatever index it
            // reports.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it; playing again needs a new
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the MediaPlayer if the service is destroyed without going through stop.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    /**
     * Called by the playlist manager on its worker thread. A waiting PLAY request for this
     * playlist's id takes it and plays its track on the main thread.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        offerPlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        offerPlaylist(expanded);
    }

    private static void offerPlaylist(final Playlist offered) {
        // Copied to a local so that the check and the post use the same instance.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(() -> {
                // Runs on the main thread, so it never races onStartCommand over the pending
                // fields; a playlist with another id is ignored.
                if (offered.id != null && offered.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(offered);
                    service.play(service.pendingIndex);
                }
            });
        }
    }

    /**
     * Opens the item at index as the player's source and prepares it. A cached download plays
     * from its file; any other URL is streamed. A source that can't be opened stops the player
     * and broadcasts an error.
     */
    private void play(int index) {
        // Releasing first resets prepared and streaming, so nothing of the previous track carries
        // into this one.
        releasePlayer();
        currentItem = playlist != null ? playlist.getItem(index) : null;
        // When there is no playlist, or it gives no item for the index, playback stops.
        if (currentItem == null) {
            stop();
            return;
        }
        // The playlist's index is set before the broadcast, so listeners that read it see the new
        // track.
        playlist.setCurrentIndex(index);
        Intent trackIntent = newBroadcast("TRACK_CHANGED");
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackIntent);
        broadcastNowPlayingText();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset addresses are relative to the playlist folder: folder "audio" and url
                // "a.mp3" open "audio/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.url : currentItem.url);
                // setDataSource takes its own hold on the descriptor, so closing it next does not
                // cut off the source.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A file item plays its own path and a downloadable item plays its cached file
                // when there is one; anything else gets null and is streamed from its address.
                String path = currentItem.isFile() ? currentItem.url : getCachedPath(currentItem);
                streaming = path == null;
                player.setDataSource(streaming ? currentItem.url : path);
            }
            // Preparation runs in the background, and onPrepared finishes the start.
            player.prepareAsync();
            setState(PlayerState.Preparing);
        } catch (IOException e) {
            // The title is read before stop, because stop clears currentItem.
            String message = getString(R.string.audio_unable_to_play, currentItem.title);
            stop();
            broadcastError(message);
        }
    }

    /**
     * The cached file of a downloadable item, or null when it is not downloaded.
     */
    private String getCachedPath(AudioItem item) {
        return item.isDownloadable() ? AudioCacheMap.downloadedPath(item.url) : null;
    }

    /**
     * Starts at startIndex, or at the cached progress when restoring, unless the user paused while
     * the track was still preparing.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Example: seekTo(30000) before preparation makes startIndex 30000, so the track starts
        // there and the stored progress is ignored.
        int position = startIndex;
        // Cleared at once so that the next track does not inherit it.
        startIndex = 0;
        if (position <= 0 && restorePosition) {
            AudioCacheMap map = AudioCacheService.findCacheMap(CACHE_FILENAME);
            if (map != null && map.contains(currentItem.url)) {
                position = map.getItem(currentItem.url).progress;
            }
        }
        if (position > 0) {
            mp.seekTo(position);
        }
        // If pause came in while preparing, the state is Paused and the player stays paused at the
        // chosen position.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The playlist decides what follows by its repeat and shuffle modes. The ended track's
     * stored progress goes back to 0.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Saved while currentItem is still the ended track, before play or stop below move on.
        saveProgress(0);
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message is built before stop clears the title. Returning true marks the error as
        // handled, so the player does not also call onCompletion.
        String message = getString(R.string.audio_unable_to_play, getNowPlayingText());
        stop();
        broadcastError(message);
        return true;
    }

    /**
     * While preparing, the track stays paused once it is ready.
     */
    private void pause() {
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            // Before preparation there is no player to pause; the Paused state alone keeps
            // onPrepared from starting it.
            if (prepared) {
                player.pause();
                saveProgress(player.getCurrentPosition());
            }
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        // When the track is not yet prepared, going back to Preparing lets onPrepared start it
        // once it is ready.
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Preparing);
        }
    }

    private void stop() {
        // Progress is saved before the player and currentItem are cleared, since saving it needs
        // both.
        if (prepared) {
            saveProgress(player.getCurrentPosition());
        }
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        broadcastNowPlayingText();
        // stopSelf ends the started service; bound clients keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void saveProgress(int position) {
        AudioCacheMap map = AudioCacheService.findCacheMap(CACHE_FILENAME);
        // Only urls the cache map already holds get a position; others are not added.
        if (map != null && currentItem != null && map.contains(currentItem.url)) {
            map.setProgress(currentItem.url, position);
        }
    }

    /**
     * Broadcasts the new state and keeps the playlist's state and the notification in step.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
        // Playing and Paused keep the service in the foreground with a fresh notification,
        // Preparing leaves it as it is, and Stopped removes it.
        if (newState == PlayerState.Playing || newState == PlayerState.Paused) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlayerState.Stopped) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        }
    }

    private android.app.Notification buildNotification() {
        // Creating a channel that already exists does not add another, so this can run on every
        // update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing only while playing, so a paused track's notification can be swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(getNowPlayingText())
                .setOngoing(state == PlayerState.Playing);
        // Tapping it opens the screen that handed over the playlist.
        if (playlist != null && playlist.className != null) {
            Intent intent = new Intent().setClassName(this, playlist.className)
                    .putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with request
            // code 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setRestorePosition(boolean restorePosition) {
        this.restorePosition = restorePosition;
    }

    /**
     * -1 while no prepared track is loaded.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Before the track is prepared, the position is kept for its start.
     */
    public void seekTo(int position) {
        // Before preparation no POSITION_CHANGED is sent; onPrepared seeks to the stored position
        // later.
        if (!prepared) {
            startIndex = position;
            return;
        }
        player.seekTo(position);
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, sequential order and no repeat are reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored without a playlist; the choice of the next track reads the mode from the
        // playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
