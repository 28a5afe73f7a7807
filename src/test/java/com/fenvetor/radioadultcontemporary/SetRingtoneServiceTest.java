/*
 * Runs SetRingtoneService the way a station would. setAs() puts an AudioItem, folder and ringtone
 * type in the intent, calls onHandleIntent directly on the test thread, then idles the main looper
 * so local broadcasts and toasts arrive. The receiver registered before each test records the
 * suffix of each RINGTONE_SET or ERROR broadcast in results. One test feeds a track from the audio
 * cache and checks its MediaStore copy and the system ringtone setting. The other feeds items with
 * no usable file and expects each to fail.
 */
package com.fenvetor.radioadultcontemporary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.fenvetor.radioadultcontemporary.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void listenLikeAStation() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after PREFIX, so results reads like [RINGTONE_SET] or
                // [ERROR, ERROR, ERROR].
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** Starts the service with the extras a station puts in its intent. */
    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio158700/radio_playlist_557379_504518_158700");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The service is built for its Context, but its worker thread is bypassed; onHandleIntent
        // returns when the work is done.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts and toasts posted during the work reach their receivers only when the
        // main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCachedTrackBecomesTheDefaultRingtone() throws IOException {
        String uri = "http://127.0.0.1/files/song.wav";
        File cached = new File(app.getCacheDir(), "song.wav");
        byte[] audio = {'R', 'I', 'F', 'F', 1, 2, 3};
        Files.write(cached.toPath(), audio);
        // The map links the remote URI to the local file, flagged true, and is registered under
        // "audio_cache.dat" so that the REMOTE item below has a cached file.
        AudioCacheMap map = new AudioCacheMap(null);
        map.putPath(uri, cached.getPath());
        map.setFlag(uri, true);
        AudioCacheService.putCache("audio_cache.dat", map);

        setAs(new AudioItem(uri, "Song", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_RINGTONE);
        // The ringtone setting holds a content URI; opening it and querying its row checks both
        // the setting and the copied bytes.
        Uri ringtone = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
                Cursor row = app.getContentResolver().query(ringtone, null, null, null, null)) {
            assertArrayEquals(audio, readAll(copy));
            assertTrue(row.moveToFirst());
            // The copy's MediaStore row must have the ringtones directory as its relative path and
            // carry IS_RINGTONE = 1.
            assertEquals(Environment.DIRECTORY_RINGTONES, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }
        assertEquals("[RINGTONE_SET]", results.toString());
        assertEquals("Song is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // Reads up to 256 bytes at a time until read returns -1 at end of stream; the 7-byte test
        // file takes one full read and one end read.
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void aLiveStreamOrAMissingFileGivesAnError() {
        // Three failing cases: a live stream, an asset that does not exist, and a remote URI with
        // no cache entry. Each gives one ERROR broadcast.
        setAs(new AudioItem("http://localhost:8000/Radio158700", "Live", "", AudioItem.TrackType.STREAM),
                RingtoneManager.TYPE_ALARM);
        setAs(new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        setAs(new AudioItem("http://127.0.0.1/files/other.wav", "Other", "", AudioItem.TrackType.REMOTE),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals("[ERROR, ERROR, ERROR]", results.toString());
        // No failure may write the ringtone setting, and the latest toast names the last item,
        // Other.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("Unable to set Other as a sound", ShadowToast.getTextOfLatestToast());
    }
}
