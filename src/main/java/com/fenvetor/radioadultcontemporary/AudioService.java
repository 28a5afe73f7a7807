package com.fenvetor.radioadultcontemporary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a station's playlist. The playlist managers tell it from their worker threads about
 * playlists they have loaded or expanded.
 *
 * Stations bind it with the START action, hand it their playlist and send it the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS actions; it answers with local broadcasts and keeps an ongoing
 * notification while it has a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.fenvetor.radioadultcontemporary.audio.action.";
    private static final String BROADCAST = "com.fenvetor.radioadultcontemporary.broadcast.";
    private static final String EXTRA = "com.fenvetor.radioadultcontemporary.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    /** The shared cache file that the stations name first. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The playlist most recently loaded from its file, kept so that a service waiting for the
     * playlist it asked to be reloaded can pick it up by id.
     */
    static volatile Playlist loadedPlaylist;

    /** The running service, if any; the static hooks hand it what the managers report. */
    private static volatile AudioService instance;

    /** Written by the stations with the PLAYER_TYPE they send. */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean streaming;
    private String nowPlayingText = "";
    /** Start the track of a download-and-play PLAY once its playlist has been loaded. */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * Called by a playlist manager as soon as a LOAD has read a fresh playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.pickUpLoadedPlaylist();
                }
            });
        }
    }

    /**
     * Called by a playlist manager with the playlist as it was before expansion; a loaded copy
     * with the same id is superseded by the expanded list, which the station hands over itself.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if ((loaded != null) && (playlist != null) && loaded.isSamePlaylist(playlist)) {
            loadedPlaylist = null;
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The track last started; null before the first one.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return (currentItem != null) && (state != PlaybackState.Stopped);
    }

    /**
     * True when the current track comes from the network, not from the assets or the cache.
     */
    public boolean isStreaming() {
        return streaming && hasCurrentTrack();
    }

    /**
     * Milliseconds into the current track, as TimeFormatter takes them; -1 when unknown.
     */
    public int getPosition() {
        if ((player == null) || ((state != PlaybackState.Playing) && (state != PlaybackState.Paused))) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * False cancels the start that a download-and-play PLAY left waiting for its playlist.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Takes the current track back to its start.
     */
    public void resetPosition() {
        if (getPosition() != -1) {
            player.seekTo(0);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", 0);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                loadAndPlay(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
            stopSelf();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        stop();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if ((mp == player) && (state == PlaybackState.Preparing)) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * A track that ended moves the playlist on by its repeat and shuffle modes; after the last
     * track without repeat there is no current track and playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            startTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        return true;
    }

    /**
     * A download-and-play PLAY for a playlist this service does not hold: its manager is asked to
     * load the playlist's file, and the track starts when onPlaylistLoaded brings it.
     */
    private void loadAndPlay(Intent intent, String playlistId, int index) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        autoStart = true;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        }
    }

    private void pickUpLoadedPlaylist() {
        Playlist loaded = loadedPlaylist;
        if ((loaded != null) && (pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            if (autoStart) {
                autoStart = false;
                play(pendingTrackIndex);
            }
        }
    }

    /**
     * Resumes the paused track when it is the one asked for, and starts the track otherwise.
     */
    private void play(int index) {
        if ((playlist == null) || (playlist.getItem(index) == null)) {
            return;
        }
        if ((state == PlaybackState.Paused) && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(((currentItem.title != null) && (currentItem.title.length() > 0))
                ? currentItem.title : currentItem.uri);
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        File cached = getCachedFile(currentItem);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(getAssetPath(playlist.folder, currentItem.uri));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else if (cached != null) {
                player.setDataSource(cached.getPath());
                streaming = false;
            } else {
                player.setDataSource(currentItem.uri);
                streaming = true;
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Playback of the current track failed: it stops, then the stations show the error.
     */
    private void fail() {
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_audio, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records the state in the playlist too, broadcasts it and shows it in the notification,
     * which goes away when playback stops.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A tap opens the station that owns the playlist (its id is the station's class name), marked
     * as coming from the notification so that the station does not start playback again.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon((state == PlaybackState.Paused)
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText).setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        if ((playlist != null) && (playlist.id != null)) {
            Intent intent = new Intent().setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * A bundled track's path in the assets: under the playlist's folder when it has one.
     */
    static String getAssetPath(String folder, String uri) {
        return ((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri;
    }

    /**
     * The copy of a remote track that the audio cache holds, or null.
     */
    static File getCachedFile(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCache(CACHE_FILENAME);
        if ((map == null) || !map.isCached(item.uri)) {
            return null;
        }
        File file = new File(map.getPath(item.uri));
        return file.exists() ? file : null;
    }
}
