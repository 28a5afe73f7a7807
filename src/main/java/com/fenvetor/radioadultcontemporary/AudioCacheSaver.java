package com.fenvetor.radioadultcontemporary;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that file of the app's
 * private files, then broadcasts SAVED, or CANCELLED when no map is registered, or ERROR. Started
 * as a foreground service, so it goes foreground at once.
 */
public class AudioCacheSaver extends IntentService {
  static final String EXTRA = "com.fenvetor.radioadultcontemporary.extra.";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    goForeground(this, R.id.audio_cache_save_notification);
  }

  /**
   * Shows the saving notification on the "audio_cache" channel, which this creates too, as the
   * cache service may be gone.
   */
  static void goForeground(Service service, int id) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          service.getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
          .createNotificationChannel(channel);
    }
    Notification notification = new NotificationCompat.Builder(service, "audio_cache")
        .setContentTitle(service.getString(R.string.status_saving_audio_cache))
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setCategory(NotificationCompat.CATEGORY_SERVICE).setOngoing(true).build();
    service.startForeground(id, notification);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA + "FILENAME");
    AudioCacheMap map = AudioCacheService.getCache(fileName);
    String result = map == null ? "CANCELLED" : save(this, fileName, map) ? "SAVED" : "ERROR";
    Intent broadcast = new Intent("com.fenvetor.radioadultcontemporary.AudioCacheSaver.broadcast."
        + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA + "FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /** Writes a new file and puts it in place of the old one only once it is whole. */
  static boolean save(Context context, String fileName, AudioCacheMap map) {
    File file = context.getFileStreamPath(fileName);
    File temp = context.getFileStreamPath(fileName + ".tmp");
    try {
      FileOutputStream out = new FileOutputStream(temp);
      try {
        map.write(out);
        out.getFD().sync();
      } finally {
        out.close();
      }
      return temp.renameTo(file);
    } catch (IOException e) {
      temp.delete();
      return false;
    }
  }
}
