/*
 * Runs on the IntentService worker thread, one request at a time, so reads for different file
 * names are handled in turn. The outcome goes out as a local broadcast whose action ends in the
 * result word, carrying the same FILENAME and MERGE_AND_DELETE extras the request held.
 */
package com.fenvetor.radioadultcontemporary;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file name, then broadcasts LOADED, or FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
  static final String EXTRA = "com.fenvetor.radioadultcontemporary.extra.";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA + "FILENAME");
    String result;
    try {
      FileInputStream in = openFileInput(fileName);
      try {
        // read() throws before putCache on a foreign, truncated or over-long file, so only a fully
        // parsed map is registered.
        AudioCacheService.putCache(fileName, AudioCacheMap.read(in));
        result = "LOADED";
      } finally {
        in.close();
      }
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException | RuntimeException e) {
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.fenvetor.radioadultcontemporary.AudioCacheLoader.broadcast."
        + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA + "FILENAME", fileName);
    // MERGE_AND_DELETE is only echoed back (false when absent); the loader itself neither merges
    // nor deletes anything.
    broadcast.putExtra(EXTRA + "MERGE_AND_DELETE",
        intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
