/*
 * Handles each intent in turn on IntentService's worker thread. onHandleIntent reads the item, the
 * asset folder and the sound type, then lets setSound copy the audio and register it. Any
 * IOException counts as failure, so exactly one toast and one broadcast follow each request. The
 * toast is posted to the main looper because the worker thread has no looper of its own.
 */
package com.fenvetor.radioadultcontemporary;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: its audio (a bundled asset, or
 * the cached copy of a remote file) is copied to the shared folder of that type, registered in the
 * media store and set as the default. The user is told by a toast, the stations by RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for both the extra keys and the broadcast actions, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.fenvetor.radioadultcontemporary.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means the default ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // A null or empty title falls back to the item's uri for the message.
        String title = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        boolean set;
        try {
            set = setSound(item, folder, type);
        } catch (IOException e) {
            set = false;
        }
        // For example, an alarm that was set gives alarm_sound_set, while any failure gives
        // unable_to_set_sound whatever the type.
        int message = !set ? R.string.unable_to_set_sound
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound_set
                : (type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound_set : R.string.ringtone_set;
        final String text = getString(message, title);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
        // The action is PREFIX plus "RINGTONE_SET" or "ERROR". It is sent through
        // LocalBroadcastManager, so only receivers inside this app get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")));
    }

    /**
     * False when the track has no audio to copy: a live stream, or a remote file not in the cache.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // Rejected before any stream is opened, so nothing needs closing.
        if (item.type.isLiveStream()) {
            return false;
        } else if (item.isAsset()) {
            in = getAssets().open(AudioService.getAssetPath(folder, item.uri));
        } else {
            // Null means the remote file has not been cached.
            File cached = AudioService.getCachedFile(item);
            if (cached == null) {
                return false;
            }
            in = new FileInputStream(cached);
        }
        // Any type other than notification or alarm goes to the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last segment, so "…/songs/track.mp3" gives "track.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 on the media store places the file in the folder and hands out its stream.
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the file is written directly, and its absolute path goes into the
            // DATA column.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // A null uri means the media store refused the row, and the open input stream is closed
        // before giving up.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            in.close();
            return false;
        }
        OutputStream out;
        // Closes the input before rethrowing, so a failed open leaks no asset or file stream.
        try {
            out = (file != null) ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Stops at the end of the stream, where read returns -1.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
        // Reached only when the copy finished without an exception, so the default is set only
        // after the audio has been fully written.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
