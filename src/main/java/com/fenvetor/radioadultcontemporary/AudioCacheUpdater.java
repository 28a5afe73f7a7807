package com.fenvetor.radioadultcontemporary;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in the cache file it belongs to (action SET_DOWNLOADED with KEY, PATH
 * and AUDIO_CACHE_FILENAME) and saves that file, then broadcasts SAVED or ERROR with the request's
 * extras. Started as a foreground service, so it goes foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
  static final String EXTRA = "com.fenvetor.radioadultcontemporary.extra.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AudioCacheSaver.goForeground(this, R.id.audio_cache_update_notification);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA + "KEY");
    String result = "ERROR";
    if ("com.fenvetor.radioadultcontemporary.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
        intent.getAction())) {
      try {
        // The registered map is the newest; without one the file is read, or a new one begun.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map == null) {
          try {
            FileInputStream in = openFileInput(fileName);
            try {
              map = AudioCacheMap.read(in);
            } finally {
              in.close();
            }
          } catch (FileNotFoundException e) {
            map = new AudioCacheMap(null);
          }
        }
        map.putPath(key, intent.getStringExtra(EXTRA + "PATH"));
        map.setFlag(key, true);
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        if (AudioCacheSaver.save(this, fileName, map))
          result = "SAVED";
      } catch (IOException | RuntimeException e) {
        result = "ERROR";
      }
    }
    Intent broadcast = new Intent("com.fenvetor.radioadultcontemporary.AudioCacheUpdater.broadcast."
        + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
