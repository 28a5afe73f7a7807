package com.fenvetor.radioadultcontemporary;

/**
 * The cache record of one track, kept by AudioCacheMap under the track's URI.
 */
public class CacheItem {
  /**
   * QUEUED to DOWNLOADED (or CANCELLED, ERROR) follow a download; READY is a file present and idle;
   * PLAYING, STREAMING, PAUSED and STOPPED mirror the player for the playlist's current track.
   */
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
    STOPPED
  }

  public CacheState state = CacheState.NONE;
  /** Set while the downloaded file is kept. */
  public boolean cached;
  /** Path of the cached file, "" when there is none. */
  public String fileName = "";
  /** Stored resume position. */
  public int progress;

  public static CacheItem empty() {
    return new CacheItem();
  }

  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.state = state;
    item.cached = cached;
    item.fileName = fileName;
    item.progress = progress;
    return item;
  }
}
