package com.fenvetor.radioadultcontemporary;

/**
 * What the stations hold of the cache service: AudioCacheService implements it.
 */
public interface CacheLoader {
  /**
   * Told of every state change of a cache item; fileName is the item's key.
   */
  interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheState state);
  }
}
