/*
 * Runs one walk-through per row of stations(). The runner builds an instance from each row's name,
 * activity class and title resource. Each instance gets its own AppHost, a StreamServer on a free
 * port, and a receiver that appends each STATE_CHANGED broadcast's state text to states. The
 * single test opens the station from HomeActivity, plays its first playlist row, then checks
 * share, the notification, two track-info dialogs, pause, stop, refresh and the up button. The
 * host runs between steps so the services can answer.
 */
package com.fenvetor.radioadultcontemporary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each station as a user reaches it: from the home screen, through its playlist, its player, its
 * menus and the playback notification, and back home. Each station in the build has a line in
 * stations().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsFromHomeTest {

    /**
     * name = "{0}" labels each run by the row's first element, e.g. Radio158700.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][]{
                {"Radio158693", Radio158693.class, R.string.Radio158693_activity_title},
                {"Radio158694", Radio158694.class, R.string.Radio158694_activity_title},
                {"Radio158695", Radio158695.class, R.string.Radio158695_activity_title},
                {"Radio158696", Radio158696.class, R.string.Radio158696_activity_title},
                {"Radio158698", Radio158698.class, R.string.Radio158698_activity_title},
                {"Radio158699", Radio158699.class, R.string.Radio158699_activity_title},
                {"Radio158700", Radio158700.class, R.string.Radio158700_activity_title},
                {"Radio158701", Radio158701.class, R.string.Radio158701_activity_title},
                {"Radio158702", Radio158702.class, R.string.Radio158702_activity_title},
                {"Radio158703", Radio158703.class, R.string.Radio158703_activity_title},
                {"Radio158705", Radio158705.class, R.string.Radio158705_activity_title},
                {"Radio158706", Radio158706.class, R.string.Radio158706_activity_title},
                {"Radio158707", Radio158707.class, R.string.Radio158707_activity_title},
                {"Radio158708", Radio158708.class, R.string.Radio158708_activity_title},
                {"Radio158709", Radio158709.class, R.string.Radio158709_activity_title},
                {"Radio158711", Radio158711.class, R.string.Radio158711_activity_title},
                {"Radio158712", Radio158712.class, R.string.Radio158712_activity_title},
                {"Radio158713", Radio158713.class, R.string.Radio158713_activity_title},
                {"Radio158714", Radio158714.class, R.string.Radio158714_activity_title},
                {"Radio158715", Radio158715.class, R.string.Radio158715_activity_title},
                {"Radio158716", Radio158716.class, R.string.Radio158716_activity_title},
                {"Radio158717", Radio158717.class, R.string.Radio158717_activity_title},
                {"Radio158719", Radio158719.class, R.string.Radio158719_activity_title},
                {"Radio158720", Radio158720.class, R.string.Radio158720_activity_title},
                {"Radio158721", Radio158721.class, R.string.Radio158721_activity_title},
                {"Radio158723", Radio158723.class, R.string.Radio158723_activity_title},
                {"Radio158724", Radio158724.class, R.string.Radio158724_activity_title},
                {"Radio158725", Radio158725.class, R.string.Radio158725_activity_title},
                {"Radio158726", Radio158726.class, R.string.Radio158726_activity_title},
                {"Radio158727", Radio158727.class, R.string.Radio158727_activity_title},
                {"Radio158728", Radio158728.class, R.string.Radio158728_activity_title},
                {"Radio158729", Radio158729.class, R.string.Radio158729_activity_title},
                {"Radio158730", Radio158730.class, R.string.Radio158730_activity_title},
        });
    }

    /**
     * Used as the path on the stream server and as the prefix of the station's resource names,
     * e.g. Radio158700_track_files.
     */
    private final String name;
    private final Class<? extends AndromoActivity> stationClass;
    private final int titleId;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private AppHost host;
    private StreamServer server;

    public StationsFromHomeTest(String name, Class<? extends AndromoActivity> stationClass, int titleId) {
        this.name = name;
        this.stationClass = stationClass;
        this.titleId = titleId;
    }

    @Before
    public void startHostAndStreamServer() throws Exception {
        host = new AppHost(app);
        // Port 0 lets the system pick a free port; the URLs below read it back through getPort().
        server = new StreamServer(0).start();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the STATE extra as sent, so a sequence reads like [Preparing, Playing].
                states.add(intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.STATE"));
            }
        }, new IntentFilter("com.fenvetor.radioadultcontemporary.broadcast.STATE_CHANGED"));
    }

    @After
    public void stopStreamServer() {
        // Runs after each test, passed or failed.
        server.stop();
    }

    @Test
    public void doesItsJobsFromTheHomeScreen() throws Exception {
        // The home screen lists the station by its title; a tap opens it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.station_list);
        int row = -1;
        // Finds the row whose item text equals the station's title. row stays -1 when none
        // matches, which the assertion below reports.
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(titleId).equals(String.valueOf(list.getItemAtPosition(i)))) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        // The click must start an activity whose component is the station class.
        shadowOf(list).performItemClick(row);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(stationClass.getName(), open.getComponent().getClassName());

        // Its playlist appears.
        ActivityController<? extends AndromoActivity> opened = Robolectric.buildActivity(stationClass, open).setup();
        // Built from the very intent the home screen sent, so the station sees the same extras.
        AndromoActivity station = opened.get();
        // Gives the host 100 ms to fill the playlist before the adapter's first item is read.
        host.runFor(100);
        RecyclerView recycler = station.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (AudioItem) adapter.getItem(0);
        // Row 0 must be bound by now, or findViewHolderForAdapterPosition returns null.
        View rowView = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(item.title, text(rowView, R.id.audio_row_title));
        // The player's controls take the toolbar theme's text colour.
        assertEquals(Color.WHITE, ((TextView) station.findViewById(R.id.time_current)).getCurrentTextColor());

        // A tap on the row plays it.
        states.clear();
        // states was cleared just before, so only the states caused by this tap are compared, in
        // order.
        rowView.performClick();
        host.runFor(1000);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.play).getVisibility());
        assertEquals(host.audioService().getNowPlayingText(), text(station, R.id.track_title));
        // Row 0's view is fetched again after playback starts; its playing indicator must then be
        // visible.
        rowView = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, rowView.findViewById(R.id.audio_row_state).getVisibility());

        // Share sends what is playing.
        shadowOf(station).clickMenuItem(R.id.share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must begin with listening_to formatted with the now-playing text; more
        // may follow.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                app.getString(R.string.listening_to, host.audioService().getNowPlayingText())));

        // The playback notification reopens the station, which leaves playback alone.
        Notification notification = shadowOf(host.audioService()).getLastForegroundNotification();
        // The content intent of the service's last foreground notification is the one a user would
        // tap.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(stationClass.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        // Counts the service starts seen so far so that only starts caused by the reopen are
        // checked; none may carry the play action.
        int started = host.startedServices.size();
        ActivityController<? extends AndromoActivity> reopened = Robolectric.buildActivity(stationClass, reopen).setup();
        host.runFor(1000);
        for (Intent intent : host.startedServices.subList(started, host.startedServices.size())) {
            assertNotEquals(host.audioService().getPlayAction(), intent.getAction());
        }
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getPlaybackState());
        // Tears down the reopened copy before the original station is used again.
        reopened.pause().stop().destroy();

        // Track info shows the stand-in server's live figures, with one listener tuned in.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + name).openConnection();
        try (InputStream audio = listener.getInputStream()) {
            audio.read(new byte[44]);
            item = (AudioItem) adapter.getItem(0);
            // Points the item at this run's server so track info queries it.
            item.uri = "http://127.0.0.1:" + server.getPort() + "/" + name;
            ContextMenuBuilder menu = new ContextMenuBuilder(station);
            rowView.createContextMenu(menu);
            // This row's context menu offers no ringtone entry; menuItem returns null when no
            // title matches.
            assertNull(menuItem(menu, R.string.audio_context_menu_ringtone));
            station.onContextItemSelected(menuItem(menu, R.string.audio_context_menu_track_info));
            // The assertion expects the host to reach the point where the latest dialog is an
            // AppCompat AlertDialog.
            assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
        } finally {
            listener.disconnect();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        String separator = System.getProperty("line.separator");
        // Title text: the item title, two platform line separators, then a line beginning "Tone ".
        assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).startsWith(item.title + separator + separator + "Tone "));
        // Five lines joined by the platform separator: online status, current listeners formatted
        // with 1 and 1, peak 1, then the server's MAX_LISTENERS and BITRATE constants.
        assertEquals(app.getString(R.string.metadata_status_online) + separator
                        + app.getString(R.string.metadata_current_listeners, 1, 1) + separator
                        + app.getString(R.string.metadata_peak_listeners, 1) + separator
                        + app.getString(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS) + separator
                        + app.getString(R.string.metadata_bitrate, StreamServer.BITRATE),
                text(info.getWindow().getDecorView(), R.id.shoutcast_text));
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Track info for a file shows the tags read from it. (Robolectric prepares a managed
        // dialog only when it creates it, where Android prepares it on each show.)
        station.removeDialog(2);
        // Type and URI are saved here and restored after this dialog, so later steps see the item
        // as it was.
        AudioItem.TrackType type = item.type;
        String uri = item.uri;
        item.type = AudioItem.TrackType.REMOTE;
        item.uri = "http://127.0.0.1:" + server.getPort() + "/tagged.mp3";
        // Robolectric's retriever returns this artist for that exact data source, so the dialog's
        // artist text is known in advance.
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
        ContextMenuBuilder fileMenu = new ContextMenuBuilder(station);
        rowView.createContextMenu(fileMenu);
        station.onContextItemSelected(menuItem(fileMenu, R.string.audio_context_menu_track_info));
        // Waits until the new dialog is showing and its artist field holds the registered tag.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && "Tagged Artist".equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text))));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        item.type = type;
        item.uri = uri;

        // Pause blinks the elapsed time; stop ends it.
        states.clear();
        // Only Paused is expected for this step.
        station.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(Arrays.asList("Paused"), states);
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.pause).getVisibility());
        boolean blinked = false;
        // Samples twelve times at 100 ms, 1200 ms in all; one INVISIBLE sample is enough.
        for (int i = 0; i < 12; i++) {
            host.runFor(100);
            blinked |= station.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue(blinked);
        station.findViewById(R.id.stop).performClick();
        host.run();
        // states was not cleared after pause, so the list now holds Paused, then Stopped.
        assertEquals(Arrays.asList("Paused", "Stopped"), states);
        // After stop the elapsed time is visible again and reset to 0:00.
        assertEquals(View.VISIBLE, station.findViewById(R.id.time_current).getVisibility());
        assertEquals("0:00", text(station, R.id.time_current));
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());

        // Refresh expands the playlist again from the station's data, with a spinner meanwhile;
        // shuffle, chosen from the menu before, stays on.
        shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
        // Shuffle was turned on just before, so the check after the refresh shows the refresh
        // keeps it.
        MenuItem refresh = ((Toolbar) station.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(station).clickMenuItem(R.id.refresh);
        // While refreshing, the refresh item carries an action view; once the host has run it is
        // gone.
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        AudioItem expanded = (AudioItem) adapter.getItem(0);
        // The first item after refresh must be the first entry of the array named name +
        // "_track_files", looked up by name at runtime.
        assertEquals(app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_files", "array", app.getPackageName()))[0], expanded.uri);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());

        // Up goes back home.
        ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) station).getSupportActionBar();
        // Masks the display options down to the up flag, so other flags do not matter.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The up arrow is found by its content description; its click must start HomeActivity and
        // finish the station.
        navigationButton((Toolbar) station.findViewById(R.id.toolbar)).performClick();
        Intent up = shadowOf(station).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(station.isFinishing());
        // As on a device, the finished station is paused, stopped and destroyed, which unregisters
        // its receivers (LocalBroadcastManager is a process-wide singleton that outlives the test).
        opened.pause().stop().destroy();
    }

    /**
     * Returns the first menu item whose title equals the string resource, or null.
     */
    private MenuItem menuItem(ContextMenuBuilder menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(titleId).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static String text(android.app.Activity activity, int id) {
        // String.valueOf turns the CharSequence into a String for equality checks; the view must
        // be a TextView.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /**
     * Scans only the toolbar's direct children for one described as "Navigate up"; when none
     * matches it throws an AssertionError.
     */
    private static View navigationButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if ("Navigate up".contentEquals(String.valueOf(child.getContentDescription()))) {
                return child;
            }
        }
        throw new AssertionError("no up arrow");
    }
}
