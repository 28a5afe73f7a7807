/*
 * Exercises AudioService as a bound station does: setUp creates it through a Robolectric
 * ServiceController and takes the instance from its binder, and send delivers commands as start
 * intents. Robolectric's ShadowMediaPlayer stands for the device player, so preparing and the end
 * of a track happen only as the main looper is idled or advanced. A local receiver records the
 * service's broadcasts; states() and lastError() pull out state names or error text and clear the
 * list. playlist() registers media info for every URI so each prepares at once and plays one
 * second, and the tests cover play, pause, stop, the notification, repeat at the end of a track,
 * next and previous, playback errors and loading a station playlist before playing.
 */
package com.fenvetor.radioadultcontemporary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.fenvetor.radioadultcontemporary.extra.";
    private static final String BROADCAST = "com.fenvetor.radioadultcontemporary.broadcast.";
    private static final String STATION = "com.fenvetor.radioadultcontemporary.Radio158700";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId;

    @Before
    public void bindLikeAStation() {
        // Filter for the four broadcasts the tests read; the default category is added so
        // broadcasts that carry it still match.
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(BROADCAST + "TRACK_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent("com.fenvetor.radioadultcontemporary.audio.action.START", null, app, AudioService.class);
        // onBind returns a ServiceBinder whose serviceRef leads to the service; assertSame checks
        // it is the controller's own instance, so direct calls and start intents reach one object.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        assertSame(controller.get(), service);
    }

    /** Sends a command as the stations do, then lets the player and the broadcasts run. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no extras, which is how pause, stop, next and previous are sent;
        // play commands pass a track index.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
            // Sent with the same value that the first test assigns to playerType.
            intent.putExtra(EXTRA + "PLAYER_TYPE", 3);
        }
        // Each command gets a fresh start id.
        controller.withIntent(intent).startCommand(0, ++startId);
        // idle runs only work already due and does not move the clock, so a preparation delay
        // still has to be passed with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        // Clearing here means each assertion sees only the states broadcast since the previous
        // call.
        broadcasts.clear();
        return states;
    }

    private static Playlist playlist(String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "REMOTE";
            // MediaInfo(1000, 0) makes the URI play for 1000 ms and finish preparing with no
            // delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[i]), new MediaInfo(1000, 0));
        }
        // Titles are used as both titles and descriptions, and every item is a REMOTE type.
        return new Playlist.PlaylistExpander(STATION, "tracks").expand(uris, titles, titles, types).build();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the playback notification id; the first test expects null once playback
        // stops.
        return shadowOf(manager).getNotification(R.id.audio_playback_notification);
    }

    @Test
    public void playsAStationsStreamPausesResumesAndStops() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = STATION;
        Playlist playlist = expander.fromResources(app, R.array.Radio158700_track_files,
                R.array.Radio158700_track_titles, R.array.Radio158700_track_descriptions,
                R.array.Radio158700_track_types).build();
        // One hour long with a 500 ms preparation, so the first idle shows only Preparing and 500
        // ms more brings Playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItemUri(0)), new MediaInfo(3600000, 500));
        service.setPlaylist(playlist);
        service.playerType = 3;

        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing"), states());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("Playing"), states());
        assertTrue(service.isPlaying() && service.isStreaming() && service.hasCurrentTrack());
        assertEquals(app.getResources().getStringArray(R.array.Radio158700_track_titles)[0], service.getNowPlayingText());
        // getSavedIntent returns the intent wrapped by the notification's tap PendingIntent, which
        // is expected to open the station screen.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(STATION, tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), states());
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Playing"), states());
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), states());
        // The playlist keeps its own copy of the playback state, which must follow the service to
        // Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertEquals(null, notification());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Playlist playlist = playlist("http://127.0.0.1/files/a.wav", "http://127.0.0.1/files/b.wav");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // Track 1 is the last of two and plays 1000 ms, so 1500 ms passes its end; with the
        // default repeat mode playback stops and the index becomes -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
        assertEquals(-1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the same end wraps to index 0, giving a second Preparing and Playing.
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousMoveTheIndex() {
        Playlist playlist = playlist("http://127.0.0.1/files/a.wav", "http://127.0.0.1/files/b.wav");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // No clock advance is needed: the tracks prepare with no delay, so idling after each
        // command is enough.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void aStreamThatCannotBeOpenedOrFailsWhilePlayingGivesAnError() {
        Playlist playlist = playlist("http://127.0.0.1/files/a.wav", "http://127.0.0.1/files/gone.wav");
        // setDataSource for track 1 throws this IOException, so playing it fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUri(1)), new IOException("refused"));
        MediaInfo failing = new MediaInfo(1000, 0);
        // The error is raised 200 ms into track 0, so the 300 ms idle below passes it while the
        // track is playing.
        failing.scheduleErrorAtOffset(200, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItemUri(0)), failing);
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 1);
        assertEquals("Unable to play Track 1", lastError());
        assertTrue(service.isStopped());

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Unable to play Track 0", lastError());
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadAndPlayLoadsTheStationsPlaylistThroughItsManagerFirst() throws IOException {
        // The saved file is what the station's playlist manager will read.
        new Playlist.PlaylistLoader(playlist("http://127.0.0.1/files/a.wav", "http://127.0.0.1/files/b.wav"))
                .save(app, "Radio158700_playlist.json");
        Intent load = Radio158700_PlaylistManager.createLoadIntent(app, "Radio158700_playlist.json");
        Intent play = new Intent("com.fenvetor.radioadultcontemporary.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", STATION);
        play.putExtra(EXTRA + "TITLE", "Track 1");
        // The PendingIntent for the manager's load travels with the PLAY; until the manager runs,
        // the service is expected to show the title and stay stopped.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.isStopped());

        // The service sent the load PendingIntent; onHandleIntent is then run directly on the test
        // thread.
        Intent sent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Radio158700_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        // After the manager's work and an idle, the station's playlist is in place and track 1
        // plays.
        assertEquals(STATION, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    private String lastError() {
        String message = null;
        // Keeps the last ERROR message seen, so earlier errors in the same batch are ignored.
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "ERROR").equals(intent.getAction())) {
                message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            }
        }
        broadcasts.clear();
        return message;
    }
}
