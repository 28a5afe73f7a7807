/*
 * Drives AudioCacheService with the intents a station sends, against a local StreamServer, and
 * records every local broadcast the cache and its helper services send. start creates each service
 * controller on first use, keyed by class name, and delivers start commands with rising start ids.
 * runUntil alternates startServices with idling the main looper until the named broadcast has been
 * recorded or 20 seconds pass. startServices runs only AudioCache and FileDownloader starts and
 * keeps any other start, such as an autoplay start of AudioService, in otherStarts for the tests
 * to check. setUp resets static state, and tearDown destroys the created services and stops the
 * server.
 */
package com.fenvetor.radioadultcontemporary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** AudioCacheService driven by the intents a station sends, its worker services run as started. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by class names, actions, extras and broadcasts; names() strips it back off for
     * readable failure messages.
     */
    private static final String P = "com.fenvetor.radioadultcontemporary.";
    /**
     * Only these actions reach the recorder, so waiting in runUntil for a broadcast not listed
     * here always ends in a timeout failure.
     */
    private static final String[] BROADCASTS = {
        "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
        "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.ALREADY_IN_CACHE",
        "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
        "FileDownloader.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED",
        "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR",
        "AudioCacheUpdater.broadcast.SAVED"};

    private Application app;
    private StreamServer server;
    /**
     * Kept across calls to runUntil and cleared only by the tests themselves, so a search can
     * match a broadcast recorded by an earlier step.
     */
    private final List<Intent> received = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Keyed by fully qualified class name, so repeated starts of one service reach the same
     * instance, and cacheService() can look it up.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each startCommand, so every delivered start carries a distinct id.
     */
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Dropping the LocalBroadcastManager singleton makes the next getInstance build a new one,
        // so receivers registered by earlier tests are not kept.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clearing AudioCacheService's static caches field so no map loaded or saved by an earlier
        // test is visible to this one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS)
            filter.addAction(P + action);
        // With this category in the filter, broadcasts that carry the default category still
        // match; a filter lacking it would reject them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Port 0 lets the system pick a free port, which url() reads back with getPort.
        server = new StreamServer(0).start();
    }

    @After
    public void tearDown() {
        // Destroys every service created during the test, including ones first started by
        // startServices.
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        server.stop();
    }

    @Test
    public void downloadCachesTheWholeFilePlaysItAndTheMapSurvivesSaveAndLoad() throws Exception {
        String uri = url("/files/song.wav?seconds=3");
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // The autoplay PendingIntent wraps an AudioService PLAY; since startServices does not run
        // AudioService, its start is expected to land in otherStarts.
        Intent download = cacheIntent("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0));
        Intent done = send(download, "AudioCache.broadcast.DOWNLOADED");

        assertTrue(names().containsAll(Arrays.asList("AudioCache.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED")));
        String path = done.getStringExtra(P + "extra.TO_PATH");
        // The cached file must match, byte for byte, a fresh read of the same URL.
        assertArrayEquals(fetch(uri), Files.readAllBytes(new File(path).toPath()));
        CacheItem item = cacheService().getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(path, item.fileName);
        // Index 0 because the autoplay PLAY is the first start this test sends to a non-cache
        // service.
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());

        send(cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "audio_cache.dat"),
                "AudioCache.broadcast.SAVED");
        // Replacing the registered map with null before loading means the map checked next must
        // come from LOAD_CACHE; assertNotSame then confirms it is a new object, not the service's
        // own map.
        AudioCacheService.putCache("audio_cache.dat", null);
        send(cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "audio_cache.dat"),
                "AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
        assertNotSame(cacheService().cacheMap, loaded);
        CacheItem back = loaded.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, back.state);
        assertTrue(back.cached);
        assertEquals(path, back.fileName);

        // Asked again, the cached file is answered at once and the download notification goes.
        send(cacheIntent("DOWNLOAD", uri), "AudioCache.broadcast.ALREADY_IN_CACHE");
        // Robolectric's record of the service leaving the foreground is what shows the download
        // notification went.
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/files/old.wav?seconds=1");
        // The file path is taken from the TO_PATH extra of the DOWNLOADED broadcast, then checked
        // again after the delete.
        String path = send(cacheIntent("DOWNLOAD", uri), "AudioCache.broadcast.DOWNLOADED")
                .getStringExtra(P + "extra.TO_PATH");

        Intent deleted = send(cacheIntent("DELETE", uri), "AudioCache.broadcast.DELETED");

        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cacheService().getItem(uri).cached);
    }

    @Test
    public void aMissingFileOrAWebPageIsAnErrorAndNoFileIsKept() throws Exception {
        // One URL is a bare directory path and one a web page; the test expects neither to be
        // cached as audio.
        for (String uri : new String[] {url("/files"), url("/7.html")}) {
            // Cleared each round, so the last recorded broadcast belongs to this URL and not the
            // previous one.
            received.clear();
            Intent error = send(cacheIntent("DOWNLOAD", uri), "FileDownloader.broadcast.ERROR");

            assertEquals(CacheItem.CacheState.ERROR, cacheService().getItem(uri).state);
            assertFalse(new File(error.getStringExtra(P + "extra.TO_PATH")).exists());
            // The final broadcast is expected to be the cache's own ERROR, carrying the same
            // message as the downloader's error.
            Intent reported = received.get(received.size() - 1);
            assertEquals(P + "AudioCache.broadcast.ERROR", reported.getAction());
            assertEquals(error.getStringExtra(P + "extra.ERROR_MESSAGE"), reported.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals("", reported.getStringExtra(P + "extra.FILE"));
        }
    }

    @Test
    public void cancelStopsARunningTransfer() throws Exception {
        // send returns at the first PROGRESS broadcast, so the cancel below is issued as soon as
        // the transfer reports progress.
        String uri = url("/Radio158700");
        String path = send(cacheIntent("DOWNLOAD", uri), "FileDownloader.broadcast.PROGRESS")
                .getStringExtra(P + "extra.TO_PATH");

        // Cancel is called on the service instance directly rather than sent as an intent.
        cacheService().cancelDownload(uri);
        runUntil("FileDownloader.broadcast.CANCELLED");

        assertEquals(CacheItem.CacheState.CANCELLED, cacheService().getItem(uri).state);
        assertFalse(new File(path).exists());
    }

    @Test
    public void aCorruptOrMissingCacheFileIsAnErrorOnLoad() throws Exception {
        // getFileStreamPath names the same app-private file that the load reads, so these bytes
        // stand where a saved cache map would be.
        FileOutputStream out = new FileOutputStream(app.getFileStreamPath("audio_cache.dat"));
        out.write("not a cache".getBytes("UTF-8"));
        out.close();
        send(cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "audio_cache.dat"),
                "AudioCache.broadcast.ERROR");
        // Both the loader's own error and the cache's relayed ERROR are expected for one corrupt
        // file.
        assertTrue(names().contains("AudioCacheLoader.broadcast.ERROR"));
        // Clearing keeps the ERROR from the corrupt-file case from satisfying the wait for the
        // missing-file case below.
        received.clear();

        // This file was never written in this test, so the loader is expected to report
        // FILE_NOT_FOUND and the cache an ERROR after it.
        send(cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "Radio158700_cache.dat"),
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        runUntil("AudioCache.broadcast.ERROR");
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsMarkedThereByTheUpdater() throws Exception {
        String uri = url("/files/other.wav?seconds=1");
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // start rather than send: nothing runs until runUntil, so both current-file changes below
        // happen before any worker service does its work.
        start(cacheIntent("START", null));
        cacheService().setCurrentFile("audio_cache.dat");
        // The download is queued while audio_cache.dat is the current file.
        start(cacheIntent("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
        // Switching the current file right after queuing the download is what makes the finished
        // item belong to a cache file that is no longer current.
        cacheService().setCurrentFile("Radio158700_cache.dat");

        Intent saved = runUntil("AudioCacheUpdater.broadcast.SAVED");
        runUntil("AudioCache.broadcast.DOWNLOADED");

        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        // Reading the saved file with AudioCacheMap.read checks what was written to disk,
        // independent of the service's in-memory maps.
        InputStream in = app.openFileInput("audio_cache.dat");
        CacheItem item = AudioCacheMap.read(in).getItem(uri);
        in.close();
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The path the updater reports must be the one stored in the item.
        assertEquals(saved.getStringExtra(P + "extra.PATH"), item.fileName);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private static Intent cacheIntent(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        // setClassName takes the package name first, which is the prefix without its trailing dot.
        intent.setClassName(P.substring(0, P.length() - 1), P + "AudioCacheService");
        // FROM_URI is added only when a URI is given; START, SAVE_CACHE and LOAD_CACHE pass null.
        return uri == null ? intent : intent.putExtra(P + "extra.FROM_URI", uri);
    }

    private AudioCacheService cacheService() {
        return (AudioCacheService) services.get(P + "AudioCacheService").get();
    }

    private Intent send(Intent intent, String until) throws Exception {
        start(intent);
        return runUntil(until);
    }

    /** Delivers a start to the app's service named by the intent, created on first use. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            // The class is loaded by the name in the intent; the unchecked cast holds because only
            // service classes of this app are started here.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the started services and the main looper until the broadcast arrives, and returns it. */
    private Intent runUntil(String broadcast) throws Exception {
        // A 20-second wall-clock deadline, because downloads run on other threads and the loop
        // polls every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Services are drained before and after idling: services can post main-thread work,
            // and main-thread work can start more services.
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            // Returns the first match in received, which may be from an earlier step if the list
            // was not cleared.
            for (Intent intent : received) {
                if (intent.getAction().equals(P + broadcast))
                    return intent;
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below is never reached; the message lists every broadcast
        // seen.
        fail("no " + broadcast + " in " + names());
        return null;
    }

    private void startServices() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Only cache and downloader services are run; every other start is recorded unrun.
            if (next.getComponent().getClassName().startsWith(P + "AudioCache")
                    || next.getComponent().getClassName().equals(P + "FileDownloader"))
                start(next);
            else
                otherStarts.add(next);
        }
    }

    private List<String> names() {
        List<String> list = new ArrayList<>();
        // Strips the prefix so failure messages show short broadcast names.
        for (Intent intent : received)
            list.add(intent.getAction().substring(P.length()));
        return list;
    }

    /**
     * Reads the whole response into memory for the byte comparison in the first test.
     */
    private static byte[] fetch(String uri) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new URL(uri).openStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }
}
