/*
 * Runs each Radio<n>_PlaylistManager class numbered 158692 to 158731 through reflection. start(n)
 * loads the class, creates the service and registers a local receiver. The fields cls, manager and
 * file then hold that manager for intent(), handle() and call(). handle() runs onHandleIntent
 * synchronously on the test thread. broadcasts() idles the main looper so queued local broadcasts
 * reach the receiver, then drains them. Static methods such as setCurrentPlaylist and getStatus
 * are reached through call(), so a test can set or read the manager's state between intents.
 */
package com.fenvetor.radioadultcontemporary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives each of the 40 playlist managers with the intents a station sends, and checks the
 * broadcasts and status it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras are named by appending a key to this prefix, e.g. X + "FILENAME"; the receiver reads
     * the status from X + "STATUS".
     */
    private static final String X = "com.fenvetor.radioadultcontemporary.PlaylistManager.extra.";
    private final Application ctx = RuntimeEnvironment.getApplication();
    /** "ACTION:STATUS" of each broadcast received, STATUS only when the broadcast carries one. */
    private final List<String> received = new ArrayList<String>();

    /**
     * Set by start(n); intent(), handle() and call() all act on the manager started last.
     */
    private Class<?> cls;
    private Service manager;
    /**
     * Passed as the FILENAME extra; the expand test asserts that a private file of this name
     * exists afterwards.
     */
    private String file;

    @Before
    public void noPlaylistFiles() {
        // Deletes the app's private files so the first LOAD for each manager finds no file and
        // reports NOT_FOUND.
        for (String name : ctx.fileList()) {
            ctx.deleteFile(name);
        }
    }

    @Test
    public void expandSavesTheStationsTracksAndLoadBringsTheSamePlaylistBack() throws Exception {
        // Checked once because expandIntent() hands the same Radio158712 arrays to all 40
        // managers.
        assertTrue(Playlist.isExpandable(ctx, R.array.Radio158712_track_types, R.array.Radio158712_track_files));
        // Inclusive range: 158731 - 158692 + 1 = 40 managers, each taken through the same steps.
        for (int n = 158692; n <= 158731; n++) {
            start(n);
            Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(ctx);
            template.path = "Radio158712/radio_playlist";
            template.id = "owner" + n;
            // The expand keeps this playlist's id and path: the checks below expect id "owner" + n
            // and a folder equal to the path.
            call("setCurrentPlaylist", template.build());
            handle(expandIntent());
            // With SAVE_AFTER_EXPANDING true, exactly two broadcasts come, expanded before saved.
            // The class name in the message tells which manager failed.
            assertEquals(cls.getName(), Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
            assertTrue(Arrays.asList(ctx.fileList()).contains(file));
            Playlist expanded = (Playlist) call("getCurrentPlaylist");
            assertEquals("owner" + n, expanded.id);
            assertEquals("Radio158712/radio_playlist", expanded.folder);
            AudioItem item = expanded.getItem(0);
            assertEquals("http://localhost:8000/Radio158712", item.uri);
            assertEquals("Radio 158712", item.title);
            assertTrue(item.type.isLiveStream());

            // What a station changes before it saves the list again.
            expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // An index of -1 is stored as well and must come back as -1 after loading.
            expanded.setCurrentIndex(-1);
            handle(intent("action.SAVE").putExtra(X + "FILENAME", file));
            // Clearing the current playlist makes LOAD build a new object from the file, which
            // assertNotSame confirms. The cast keeps null as the single vararg (args = {null},
            // length 1), whereas a bare null would be taken as the args array itself.
            call("setCurrentPlaylist", (Playlist) null);
            handle(intent("action.LOAD").putExtra(X + "FILENAME", file));
            assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
            // A load without MAX_AGE_MILLISECS leaves the status FRESH.
            assertEquals(PlaylistStatus.FRESH, call("getStatus", ctx));
            Playlist loaded = (Playlist) call("getCurrentPlaylist");
            assertNotSame(expanded, loaded);
            assertTrue(loaded.isSamePlaylist(expanded));
            assertEquals(expanded.folder, loaded.folder);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(-1, loaded.getCurrentIndex());
            assertEquals(1, loaded.size());
            assertEquals(item.uri, loaded.getItem(0).uri);
            assertEquals(item.title, loaded.getItem(0).title);
            assertEquals(item.description, loaded.getItem(0).description);
            assertEquals(item.type, loaded.getItem(0).type);
        }
    }

    @Test
    public void loadReportsMissingStaleAndCancelledFilesAndSaveNeedsAPlaylist() throws Exception {
        for (int n = 158692; n <= 158731; n++) {
            start(n);
            handle(intent("action.LOAD").putExtra(X + "FILENAME", file));
            // No file exists yet, so the load fails with status NOT_FOUND and nothing else is
            // broadcast.
            assertEquals(cls.getName(), Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts());

            call("setCurrentPlaylist", (Playlist) null);
            handle(intent("action.SAVE").putExtra(X + "FILENAME", file));
            // Saving with no current playlist gives one ERROR broadcast whose status is
            // ERROR_SAVING.
            assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), broadcasts());

            call("setCurrentPlaylist", new Playlist.PlaylistExpander("owner", "name").build());
            handle(intent("action.SAVE").putExtra(X + "FILENAME", file));
            // The 5 ms sleep makes the saved file at least 5 ms old, which is older than the 1 ms
            // MAX_AGE_MILLISECS of the next load, so that load reports STALE.
            Thread.sleep(5);
            handle(intent("action.LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", 1L));
            assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE"), broadcasts());

            // Overwrites the saved file with text that is not a playlist, so the next load reports
            // ERROR_LOADING, and getStatus returns the same.
            FileOutputStream out = ctx.openFileOutput(file, Context.MODE_PRIVATE);
            out.write("not a playlist".getBytes("UTF-8"));
            out.close();
            handle(intent("action.LOAD").putExtra(X + "FILENAME", file));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts());
            assertEquals(PlaylistStatus.ERROR_LOADING, call("getStatus", ctx));

            // CANCEL goes to onStartCommand, the main-thread entry point, rather than through
            // handle(). The LOAD handled after it reports CANCELLED_LOADING.
            manager.onStartCommand(intent("action.CANCEL"), 0, 1);
            handle(intent("action.LOAD").putExtra(X + "FILENAME", file));
            assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), broadcasts());
            assertEquals(PlaylistStatus.CANCELLED_LOADING, call("getStatus", ctx));

            // A cancel that came before the expand is reported once, as a cancel.
            call("setCurrentPlaylist", new Playlist.PlaylistExpander("owner", "name").build());
            // Although this intent asks to save after expanding, only the ERROR broadcast arrives:
            // no PLAYLIST_EXPANDED and no PLAYLIST_SAVED.
            handle(expandIntent());
            assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call("getStatus", ctx));
        }
    }

    /** Creates manager n, as the system does for a station's first startService. */
    @SuppressWarnings("unchecked")
    private void start(int n) throws Exception {
        // The class is looked up by name, so a number without a matching class fails here with
        // ClassNotFoundException.
        cls = Class.forName("com.fenvetor.radioadultcontemporary.Radio" + n + "_PlaylistManager");
        // create() runs the service's onCreate; onStartCommand is not called here.
        manager = Robolectric.buildService((Class<? extends Service>) cls).create().get();
        file = "Radio" + n + "_playlist.json";
        // Each manager builds its actions and broadcasts from its own static prefix, e.g. prefix +
        // "broadcast.ERROR".
        final String prefix = (String) call("getActionPrefix");
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A receiver is added for each manager started, and each one writes into the shared
        // received list that broadcasts() drains.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Strips prefix + "broadcast.", so an ERROR broadcast with status ERROR_SAVING is
                // recorded as "ERROR:ERROR_SAVING".
                received.add(intent.getAction().substring((prefix + "broadcast.").length())
                        + (status != null ? ":" + status : ""));
            }
        }, filter);
        // Drops anything recorded before this manager's steps begin.
        received.clear();
    }

    private Intent intent(String action) throws Exception {
        // Explicit intent: action prefix + action, no data, component set to the manager class.
        return new Intent(call("getActionPrefix") + action, null, ctx, cls);
    }

    private Intent expandIntent() throws Exception {
        // The resource ids are the Radio158712 arrays whichever manager runs, and the manager is
        // asked to save to file once it has expanded.
        return intent("action.EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Radio158712_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio158712_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio158712_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio158712_track_types)
                .putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** The manager's worker-thread step for one intent, run here on the test thread. */
    private void handle(Intent intent) throws Exception {
        // Looked up among the methods declared on the manager class itself, and made accessible so
        // a non-public override can be invoked. The call returns only when the intent's work is
        // done.
        Method m = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(manager, intent);
    }

    private List<String> broadcasts() {
        // LocalBroadcastManager delivers through a handler on the main looper, so idling it runs
        // every queued delivery before the list is copied.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<String>(received);
        // Clearing after the copy means each assertion sees only the broadcasts since the previous
        // call.
        received.clear();
        return result;
    }

    /** Calls one of the manager's static methods. */
    private Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with the given name and argument count.
        // getDeclaredMethods has no set order, so overloads with equal counts are not told apart.
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && (m.getParameterTypes().length == args.length)) {
                m.setAccessible(true);
                // A null receiver limits this to static methods; an instance method would throw
                // NullPointerException.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
