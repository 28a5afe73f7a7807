package com.fenvetor.radioadultcontemporary;

/**
 * Callback for deleting a cache file merged into the current one. The result is ignored, so no
 * broadcast follows.
 */
final class CachedFileDeleter implements FileDeleteTask.DeleteCallback {
  final AudioCacheService service;
  final String path;
  CachedFileDeleter(AudioCacheService service, String path) {
    this.service = service;
    this.path = path;
  }

  @Override
  public final void onDeleteResult(boolean success) {
    // The result of deleting a merged cache file is ignored
  }
}
