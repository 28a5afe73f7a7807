package com.fenvetor.radioadultcontemporary;

import android.os.Environment;

/**
 * Whether tracks may be cached. The cache lives on external storage, so it is usable only while
 * that storage is mounted.
 */
public final class CacheSettings {
  private CacheSettings() {
  }

  public static boolean isCachingAllowed() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /** Cached files are kept while the storage holding them is there. */
  public static boolean isCacheEnabled() {
    return isCachingAllowed();
  }

  /** The app has no setting that turns auto-download on: queued items wait for the user. */
  public static boolean isAutoDownloadEnabled() {
    return false;
  }
}
