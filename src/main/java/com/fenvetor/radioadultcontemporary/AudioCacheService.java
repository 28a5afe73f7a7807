/*
 * Keeps an in-memory map of cached audio items for one current cache file and starts downloads of
 * audio URIs into it. It holds a foreground notification while any download it counted is still
 * active. Loading, saving, downloading and recording downloads for other cache files are each
 * handed to a separate service by intent. Their results come back as local broadcasts to four
 * inner receivers, which update the map, the pending-key set and the active download counter. A
 * static map from file name to AudioCacheMap is filled before a saver or loader is started, so
 * that the map is registered under the name the intent carries. When downloads drain, when the
 * file is switched or when the service is destroyed, a save is started if changes are newer than
 * the last completed save.
 */
package com.fenvetor.radioadultcontemporary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader {
  /**
   * The four receivers are created and registered on the local broadcast manager in onCreate only
   * while null, and are unregistered and nulled in onDestroy.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Set in onCreate and used for every send and registration, so no broadcast helper may run
   * before onCreate.
   */
  LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  /**
   * Built once and reused, so progress updates only change the text and the bar of the same
   * ongoing notification.
   */
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Stamped by statusListener and by the loader receiver after a load or merge; isSaveNeeded
   * compares it with lastSaveTime.
   */
  private long lastChangeTime;
  /**
   * Takes saveStartTime, not the completion time. Example: a save starts at 1000, an item changes
   * at 1200 and SAVED arrives at 1500; lastSaveTime becomes 1000, which is less than 1200, so the
   * next check saves again.
   */
  private long lastSaveTime;
  private long saveStartTime;
  /**
   * An empty string means no cache file has been chosen yet; setCurrentFile treats that case
   * specially.
   */
  private String currentFilename = "";
  /**
   * Names of the file whose loader job or saver job is in flight. They block a second start for
   * the same name and go back to "" when a result for that name arrives.
   */
  private String loadingFilename;
  private String savingFilename;
  /**
   * A load deferred until the running save reports back; the saver receiver starts it on any
   * outcome, and startLoader clears it.
   */
  private String pendingFilename = "";
  /**
   * Keys whose download results must still lower activeDownloads; created lazily and set back to
   * null whenever its last key is removed.
   */
  private Set<String> pendingSet;
  /**
   * Counts downloads holding the foreground notification. Every decrement clamps at zero, and
   * reaching zero starts a save and leaves the foreground state.
   */
  private int activeDownloads;
  /**
   * Static, so it outlives service instances; created lazily as a ConcurrentHashMap by putCache.
   */
  private static Map<String, AudioCacheMap> caches;
  /**
   * Outside listener that receives each status change after the local broadcast, when non-null.
   */
  private CacheLoader.StatusListener listener;

  /**
   * Turns the result of a file deletion reported by a cache map into a DELETED broadcast or an
   * ERROR broadcast carrying the key and a message with the path.
   */
  private AudioCacheMap.MapListener mapListener = new AudioCacheMap
      .MapListener() {
    @Override
    public final void onFileDeleteResult(String key, String path, boolean
        success) {
      if (success) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorFile(key, getString(R.string.unable_to_delete_file,
            path));
      }
    }
  };

  /**
   * Initial map with no status listener; onCreate hooks statusListener on, and setCurrentFilename
   * or the loader receiver later replace it.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

  /**
   * Stamps lastChangeTime first so any status change makes isSaveNeeded true, then broadcasts
   * STATUS_CHANGE with the enum name and the item key.
   */
  private CacheLoader.StatusListener statusListener = new CacheLoader
      .StatusListener() {
    @Override
    public final void onStatusChanged(String fileName, CacheItem.CacheState
        state) {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.fenvetor.radioadultcontemporary.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.fenvetor.radioadultcontemporary.extra.STATUS", state.name());
      intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FILE", fileName);
      broadcastManager.sendBroadcast(intent);
      if (listener != null)
        listener.onStatusChanged(fileName, state);
    }
  };

  /**
   * Empty or null names are ignored, and a null map removes the entry instead of storing null.
   */
  public static void putCache(String fileName, AudioCacheMap map) {
    if (fileName == null || fileName.length() <= 0)
      return;
    if (caches == null)
      caches = new ConcurrentHashMap<>();
    if (caches != null) {
      if (map != null)
        caches.put(fileName, map);
      else
        caches.remove(fileName);
    }
  }

  /**
   * Returns null for an empty name, before the first putCache, or when nothing is registered under
   * the name.
   */
  public static AudioCacheMap getCache(String fileName) {
    return fileName == null || fileName.length() <= 0 || caches == null
        ? null : caches.get(fileName);
  }

  /**
   * Saves only when something changed after the start of the last completed save, and always saves
   * under currentFilename.
   */
  private void saveCurrentCache() {
    if (isSaveNeeded()) {
      startSaver(currentFilename, cacheMap);
    }
  }

  /**
   * Writes a "notfound_" flag for the name into this service's private preferences.
   * loadIfNotCached reads that flag and never asks for a merge load of the file again; apply
   * writes asynchronously.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName == null || fileName.length() <= 0)
      return;
    SharedPreferences preferences = context.getSharedPreferences
        ("AudioCacheService", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
      }
    }
  }

  /**
   * Does nothing while the same name is already being saved. The map is registered under the name
   * before the saver starts, and the start time is kept so that a later SAVED can set
   * lastSaveTime.
   */
  private void startSaver(String fileName, AudioCacheMap map) {
    if (fileName == null || fileName.length() <= 0 || map == null
        || fileName.equals(savingFilename))
      return;
    Intent intent = new Intent(this, AudioCacheSaver.class);
    putCache(fileName, map);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FILENAME", fileName);
    savingFilename = fileName;
    saveStartTime = System.currentTimeMillis();
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * If no map is registered under the name, a fresh empty map is registered and a load is started;
   * when LOADED arrives this runs again with merge true. If a map is registered, it gets this
   * service's listeners and, when merge is set and it differs from the map in use, the map in use
   * is merged into it before it becomes current.
   */
  private void setCurrentFilename(String fileName, boolean merge) {
    AudioCacheMap map = getCache(fileName);
    if (map == null) {
      cacheMap = new AudioCacheMap(mapListener);
      cacheMap.statusListener = statusListener;
      putCache(fileName, cacheMap);
      startLoader(fileName);
    } else {
      map.mapListener = mapListener;
      map.statusListener = statusListener;
      if (merge && cacheMap != null && map != cacheMap)
        map.mergeFrom(cacheMap);
      cacheMap = map;
    }
    currentFilename = fileName;
  }

  /**
   * True only when a status change or load came after the start time of the last completed save;
   * both are 0 at first, so nothing is saved before the first change.
   */
  private boolean isSaveNeeded() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Uses the "audio_cache" channel, which onCreate creates on Android O and later; the
   * notification is ongoing and alerts only once.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      Context context = getApplicationContext();
      notificationBuilder = new NotificationCompat.Builder(context,
          "audio_cache").setContentTitle
          (getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download).setTicker
              ("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen
              (false);
    }
    return notificationBuilder;
  }

  /**
   * Keeps what follows the last '/', or the last '\\' only when no '/' is found. Example:
   * "/data/a/song.mp3" gives "song.mp3", "C:\\x\\b.mp3" gives "b.mp3", a name with neither
   * separator is returned whole, and null gives "".
   */
  private static String fileNameOf(String path) {
    if (path == null)
      return "";
    int index = path.lastIndexOf('/');
    if (index < 0) {
      index = path.lastIndexOf('\\');
    }
    if (index >= 0) {
      path = path.substring(index + 1);
    }
    return path;
  }

  /**
   * Unlike saveCurrentCache, this saves whether or not anything changed, and it can store the
   * current map under a name other than currentFilename.
   */
  private void saveFile(String fileName) {
    startSaver(fileName, cacheMap);
  }

  /**
   * The set ignores duplicates, so adding a key twice still needs only one removal.
   */
  private void addPending(String key) {
    if (pendingSet == null)
      pendingSet = new ArraySet<>();
    pendingSet.add(key);
  }

  /**
   * Sends an ERROR with an empty FILE extra and no message, for failures that are not tied to an
   * item.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.fenvetor.radioadultcontemporary.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Skips empty names and any name whose load is already in flight. A deferred load for the same
   * name is dropped because this call covers it.
   */
  final void startLoader(String fileName) {
    if (fileName == null || fileName.length() <= 0 || fileName.equals
        (loadingFilename))
      return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FILENAME", fileName);
    loadingFilename = fileName;
    startService(intent);
    if (fileName.equals(pendingFilename))
      pendingFilename = "";
  }

  /**
   * The item setters do nothing when cacheMap is null, as it is after onDestroy.
   */
  public final void setItemProgress(String filename, int progress) {
    if (cacheMap != null)
      cacheMap.setProgress(filename, progress);
  }

  public final void setItemState(String filename, CacheItem.CacheState state) {
    if (cacheMap != null)
      cacheMap.setState(filename, state);
  }

  final void broadcastDownloaded(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.fenvetor.radioadultcontemporary.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", uri);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  public final void setItemFlag(String filename, boolean flag) {
    if (cacheMap != null)
      cacheMap.setFlag(filename, flag);
  }


  /**
   * A key that is already pending returns true without counting again. Every other call raises
   * activeDownloads and enters the foreground before the checks, so each early exit must call
   * endDownload to balance the count. A started download stays counted until a downloader or
   * updater result for the key lowers it.
   */
  public final boolean downloadFile(String filename, boolean overwrite,
                              boolean autoplay, PendingIntent
                                  autoplayIntent) {
    if (isPending(filename))
      return true;
    Notification notification = getNotificationBuilder().setContentText("").build();
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
    // Invalid input still reaches the foreground state first; endDownload undoes it when this was
    // the only active download.
    if (cacheMap == null || filename == null || filename.length() <= 0) {
      endDownload();
      return false;
    }
    // An item that is recorded as cached but whose file is gone falls through and is downloaded
    // again.
    if (!overwrite && cacheMap.isCached(filename)) {
      String path = cacheMap.getPath(filename);
      File file = new File(path);
      if (file.exists()) {
        cacheMap.setState(filename, CacheItem.CacheState.READY);
        Intent intent = new Intent();
        intent.setAction("com.fenvetor.radioadultcontemporary.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", filename);
        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
        endDownload();
        return true;
      }
    }
    // The check comes after the cached-file case, so an existing file is still reported even when
    // caching is not allowed.
    if (!CacheSettings.isCachingAllowed()) {
      endDownload();
      return false;
    }
    // QUEUED goes through statusListener before the downloader starts; the path is generated and
    // stored in the map first, so the TO_PATH extra is read back from it.
    cacheMap.setState(filename, CacheItem.CacheState.QUEUED);
    // Creates the cache directory and any missing parents; the boolean result is not checked.
    new File(cacheMap.getDirectory()).mkdirs();
    String path = cacheMap.generatePath(filename);
    cacheMap.putPath(filename, path);
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", filename);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TO_PATH", cacheMap.getPath
        (filename));
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", autoplay);
    // Names the cache file this download belongs to, so the receiver can tell whether a result is
    // for the current file after a later file switch.
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUDIO_CACHE_FILENAME",
        currentFilename);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null)
      intent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT", autoplayIntent);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.OVERWRITE", false);
    ArrayList<String> unacceptable = new ArrayList<>();
    unacceptable.add("text/html");
    intent.putStringArrayListExtra(
        "com.fenvetor.radioadultcontemporary.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
    startService(intent);
    // Marked pending only after the downloader service is started, so the key is in the set before
    // any result can decrement for it.
    addPending(filename);
    return true;
  }

  /**
   * Example: with two active downloads, one call leaves 1 and nothing else happens; the next call
   * gives 0, which starts a save if needed and removes the notification.
   */
  private void endDownload() {
    if (--activeDownloads <= 0) {
      activeDownloads = 0;
      saveCurrentCache();
      stopForeground(true);
    }
  }

  final void broadcastDeleted(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.fenvetor.radioadultcontemporary.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", uri);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * fileName must be non-null. A merge load is requested for any other file that was not flagged
   * not found; the MERGE_AND_DELETE extra makes the loader receiver fold the loaded entries into
   * the current map and delete that file.
   */
  public final void loadIfNotCached(String fileName) {
    if (fileName.length() > 0) {
      boolean notFound = false;
      int len = fileName.length();
      if (len > 0) {
        SharedPreferences preferences = getSharedPreferences
            ("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
          notFound = preferences.getBoolean("notfound_" + fileName,
              false);
        }
      }
      // Names equal to currentFilename are skipped because their entries are already the map in
      // use.
      if (!notFound && !fileName.equals(currentFilename)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FILENAME", fileName);
        intent.putExtra("com.fenvetor.radioadultcontemporary.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /**
   * Used by deletion failures so listeners learn which key failed and why.
   */
  final void broadcastErrorFile(String filename, String msg) {
    Intent intent = new Intent();
    intent.setAction("com.fenvetor.radioadultcontemporary.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE", msg);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FILE", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * fileName must be non-null and a same-name call does nothing. If no file was set yet, the new
   * file adopts the map with merge on, so entries collected before any file was chosen are kept.
   * Otherwise the old map is registered and saved under its old name and the new file is switched
   * in without merging.
   */
  public final void setCurrentFile(String fileName) {
    if (fileName.length() > 0) {
      if (cacheMap != null) {
        if (fileName.equals(currentFilename))
          return;
        if (currentFilename == null || currentFilename.length() <= 0) {
          setCurrentFilename(fileName, true);
          return;
        }
        // Registering before saveFile lets the saver find this map under the old name even after
        // cacheMap is replaced by the next line.
        putCache(currentFilename, cacheMap);
        saveFile(currentFilename);
      }
      setCurrentFilename(fileName, false);
    }
  }

  /**
   * Applies downloader results to the current map only when the intent's cache file is the current
   * one or the key is already stored in the current map. A key that passes the stored test without
   * being for the current file is also handed to the updater, so both records are made.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      String audioFileName = intent.getStringExtra(
          "com.fenvetor.radioadultcontemporary.extra.AUDIO_CACHE_FILENAME");
      final boolean currentFile = audioFileName != null && audioFileName.equals
          (currentFilename);
      if ("com.fenvetor.radioadultcontemporary.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra(
            "com.fenvetor.radioadultcontemporary.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (currentFile || cacheMap.isStored(fromUri))) {
          String toPath = intent.getStringExtra(
              "com.fenvetor.radioadultcontemporary.extra.TO_PATH");
          cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
          addPending(fromUri);

          AudioCacheService.this.broadcastDownloading(fromUri, toPath);
        }
      }
      if ("com.fenvetor.radioadultcontemporary.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra(
            "com.fenvetor.radioadultcontemporary.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (currentFile || cacheMap.isStored(fromUri)) {
            String toPath = intent.getStringExtra(
                "com.fenvetor.radioadultcontemporary.extra.TO_PATH");
            cacheMap.setFlag(fromUri, true);
            cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
            // Autoplay is fired only after the flag and DOWNLOADED state are set; a cancelled
            // PendingIntent is ignored.
            if (intent.getBooleanExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY",
                false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra
                  ("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Computed before the key leaves the set, because isPending is false after the
            // removal.
            boolean decrement = currentFile || isPending(fromUri);
            if (pendingSet != null) {
              pendingSet.remove(fromUri);
              if (pendingSet.isEmpty())
                pendingSet = null;
            }
            // DOWNLOADED is broadcast before the counter drops, so listeners hear of the file
            // before any save and before the notification goes away.
            broadcastDownloaded(fromUri, toPath);
            if (decrement) {
              if (--activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
          if (!currentFile) {
            // The download belongs to another cache file: let the updater record it there
            String toPath = intent.getStringExtra(
                "com.fenvetor.radioadultcontemporary.extra.TO_PATH");
            // The updater needs the cache file, the key and the path; if any is missing the result
            // is dropped for the other file.
            if (audioFileName == null || audioFileName.isEmpty() ||
                fromUri == null || fromUri.isEmpty() || toPath == null
                || toPath.isEmpty())
              return;
            Intent serviceIntent = new Intent(
                "com.fenvetor.radioadultcontemporary.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext()
                , AudioCacheUpdater.class);
            // All downloader extras, autoplay ones included, are copied so the updater can pass
            // them back in its SAVED broadcast.
            if (intent != null)
              serviceIntent.putExtras(intent.getExtras());
            serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUDIO_CACHE_FILENAME",
                audioFileName);
            serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.KEY", fromUri);
            serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.PATH", toPath);
            ContextCompat.startForegroundService
                (AudioCacheService.this, serviceIntent);
          }
        }
      }
      if ("com.fenvetor.radioadultcontemporary.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra(
            "com.fenvetor.radioadultcontemporary.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (currentFile || cacheMap.isStored(fromUri))) {
          long progressBytes = intent.getLongExtra(
              "com.fenvetor.radioadultcontemporary.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra(
              "com.fenvetor.radioadultcontemporary.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra(
              "com.fenvetor.radioadultcontemporary.extra.TO_PATH");
          // Only the last path segment is shown as the notification text.
          String fileName = fileNameOf(toPath);
          int maxSize, size;
          // Byte counts are narrowed to int for setProgress; values up to Integer.MAX_VALUE, about
          // 2 GiB, pass through unchanged.
          maxSize = (int) totalBytes;
          size = (int) progressBytes;
          Notification notification = getNotificationBuilder().setContentText
              (fileName).setProgress(maxSize, size, false).build();
          // Re-notifies under the same id used by startForeground, so the foreground notification
          // itself is updated.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      if ("com.fenvetor.radioadultcontemporary.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra(
            "com.fenvetor.radioadultcontemporary.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (currentFile || cacheMap.isStored(fromUri))) {
          // CANCELLED is recorded for every matching key, but the pending set and the counter
          // change only for current-file or pending keys.
          cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
          boolean decrement = currentFile || isPending(fromUri);
          if (decrement) {
            if (pendingSet != null) {
              pendingSet.remove(fromUri);
              if (pendingSet.isEmpty())
                pendingSet = null;
            }
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
      if ("com.fenvetor.radioadultcontemporary.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra(
            "com.fenvetor.radioadultcontemporary.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (currentFile || cacheMap.isStored(fromUri))) {
          cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
          String msg = intent.getStringExtra(
              "com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE");
          // A non-empty downloader message is forwarded; otherwise a generic ERROR without a
          // message is sent.
          if (msg != null && msg.length() > 0) {
            AudioCacheService.this.broadcastError(msg);
          } else {
            AudioCacheService.this.broadcastError();
          }
          boolean decrement = currentFile || isPending(fromUri);
          if (decrement) {
            if (pendingSet != null) {
              pendingSet.remove(fromUri);
              if (pendingSet.isEmpty())
                pendingSet = null;
            }
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles updater results for downloads recorded in other cache files; these change only the
   * pending set and the counter, never the current map.
   */
  public class  AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.fenvetor.radioadultcontemporary.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String uri = intent.getStringExtra(
            "com.fenvetor.radioadultcontemporary.extra.KEY");
        if (uri != null && uri.length() > 0) {
          String path = intent.getStringExtra(
              "com.fenvetor.radioadultcontemporary.extra.PATH");
          // Autoplay extras arrive here because the downloader receiver copied all downloader
          // extras into the updater intent.
          if (intent.getBooleanExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra
                ("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // Both branches send DOWNLOADED; only a pending key also lowers activeDownloads.
          if (isPending(uri)) {
            if (pendingSet != null) {
              pendingSet.remove(uri);
              if (pendingSet.isEmpty())
                pendingSet = null;
            }
            broadcastDownloaded(uri, path);
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(uri, path);
          }
        }
      } else if ("com.fenvetor.radioadultcontemporary.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra(
            "com.fenvetor.radioadultcontemporary.extra.KEY");
        if (uri != null && uri.length() > 0) {
          // CANCELLED and ERROR from the updater send no broadcast and only release a pending
          // key's count.
          if (isPending(uri)) {
            if (pendingSet != null) {
              pendingSet.remove(uri);
              if (pendingSet.isEmpty())
                pendingSet = null;
            }
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      } else if ("com.fenvetor.radioadultcontemporary.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra(
            "com.fenvetor.radioadultcontemporary.extra.KEY");
        if (uri != null && uri.length() > 0) {
          if (isPending(uri)) {
            if (pendingSet != null) {
              pendingSet.remove(uri);
              if (pendingSet.isEmpty())
                pendingSet = null;
            }
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Like broadcastError() but with a message; reached from downloader errors only.
   */
  private void broadcastError(String msg) {
    Intent intent = new Intent();
    intent.setAction("com.fenvetor.radioadultcontemporary.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.ERROR_MESSAGE", msg);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Safe to call with a null key or while the set is null; both give false.
   */
  final boolean isPending(String key) {
    return pendingSet != null && key != null && pendingSet.contains(key);
  }

  private void broadcastDownloading(String key, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.fenvetor.radioadultcontemporary.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", key);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reacts only to a result for the file now being saved, so a late result for an earlier save is
   * ignored. Every accepted outcome clears savingFilename and starts any deferred load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenvetor.radioadultcontemporary.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFilename)) {
          // Only a successful save moves lastSaveTime; after CANCELLED or ERROR isSaveNeeded stays
          // true and a later check tries again.
          lastSaveTime = saveStartTime;
          AudioCacheService.this.broadcastSaved(fileName);
          // Cleared so a later startSaver for the same name is no longer treated as a duplicate.
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("com.fenvetor.radioadultcontemporary.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFilename)) {
          AudioCacheService.this.broadcastCancelled(fileName);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("com.fenvetor.radioadultcontemporary.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFilename)) {
          AudioCacheService.this.broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.fenvetor.radioadultcontemporary.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Shared by saver and loader cancellations; the FILENAME extra tells them apart only by name.
   */
  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.fenvetor.radioadultcontemporary.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Plain load results are applied only if the file is still current. Merge results for another
   * file are folded into the current cache, and the source file is deleted and flagged so it is
   * never merge-loaded again.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenvetor.radioadultcontemporary.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          if (intent.getBooleanExtra("com.fenvetor.radioadultcontemporary.extra.MERGE_AND_DELETE",
              false)) {
            // Merge the loaded cache into the current one and delete its file
            if (fileName.length() <= 0 || fileName.equals(currentFilename))
              return;
            // The loader is expected to have registered the loaded map under its file name;
            // without one there is nothing to merge.
            AudioCacheMap map = getCache(fileName);
            if (map == null)
              return;
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            // The current entries are merged into the loaded map, which then becomes the current
            // map and is registered under currentFilename in place of the old one.
            if (map != cacheMap && cacheMap != null)
              map.mergeFrom(cacheMap);
            cacheMap = map;
            putCache(currentFilename, cacheMap);
            // getFileStreamPath resolves the name inside the app's private files directory;
            // CachedFileDeleter ignores the delete result.
            File file = getFileStreamPath(fileName);
            final String path = file.getAbsolutePath();
            if (file.exists()) {
              CachedFileDeleter deleter = new
                  CachedFileDeleter(AudioCacheService.this, path);
              new FileDeleteTask(deleter).execute(path);
            }
            // Flagged even when no file existed, so loadIfNotCached never asks for this name
            // again.
            markNotFound(AudioCacheService.this, fileName);
            if (fileName.length() > 0 && caches != null)
              caches.remove(fileName);
            // Stamping a change makes isSaveNeeded true, so the merged map is written back under
            // the current name.
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastLoaded(fileName);
            return;
          }
          // A load for a file that is no longer current is ignored here and does not touch the
          // current map.
          if (fileName.equals(currentFilename)) {
            // The map the loader registered becomes current, with the placeholder map created by
            // setCurrentFilename merged into it.
            setCurrentFilename(fileName, true);
            if (fileName.equals(pendingFilename))
              pendingFilename = "";
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastLoaded(fileName);
            loadingFilename = "";
          }
        }
      } else if ("com.fenvetor.radioadultcontemporary.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.FILENAME");
        if (fileName != null && fileName.equals(loadingFilename)) {
          AudioCacheService.this.broadcastCancelled(fileName);
          loadingFilename = "";
        }
      } else if ("com.fenvetor.radioadultcontemporary.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.FILENAME");
        // A failed merge load only sets the flag, so the missing file is never requested again;
        // the current load state is left alone.
        if (intent.getBooleanExtra("com.fenvetor.radioadultcontemporary.extra.MERGE_AND_DELETE",
            false)) {
          markNotFound(AudioCacheService.this, fileName);
          return;
        }
        if (fileName != null && fileName.equals(loadingFilename)) {
          AudioCacheService.this.broadcastError();
          loadingFilename = "";
        }
      } else if ("com.fenvetor.radioadultcontemporary.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.fenvetor.radioadultcontemporary.extra.FILENAME");
        // Merge-load errors are dropped without a flag, so a later loadIfNotCached call retries
        // that file.
        if (intent.getBooleanExtra("com.fenvetor.radioadultcontemporary.extra.MERGE_AND_DELETE",
            false)) {
          return;
        }
        if (fileName != null && fileName.equals(loadingFilename)) {
          AudioCacheService.this.broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.fenvetor.radioadultcontemporary.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.fenvetor.radioadultcontemporary.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns false with no map, an empty key, caching not allowed or an item that is not cached.
   * Returns true when there is nothing to delete or a deletion was started. The result of the
   * deletion arrives later through the callback.
   */
  public final boolean deleteCachedFile(final String filename) {
    if (cacheMap == null || filename == null || filename.length() <= 0)
      return false;
    if (!CacheSettings.isCachingAllowed())
      return false;
    if (!cacheMap.isCached(filename))
      return false;
    final String path = cacheMap.getPath(filename);
    // A cached item without a path is treated as done, and nothing changes.
    if (path == null || path.length() <= 0) {
      return true;
    }
    File file = new File(path);
    // A file that is already gone resets the item at once, with no DELETED broadcast.
    if (!file.exists()) {
      cacheMap.setFlag(filename, false);
      cacheMap.setState(filename, CacheItem.CacheState.READY);
      return true;
    }
    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
      // The key and path are captured so the asynchronous callback reports the item this call was
      // made for.
      private final String key = filename;

      @Override
      public final void onDeleteResult(boolean success) {
        if (success) {
          cacheMap.setFlag(key, false);
          cacheMap.setState(key, CacheItem.CacheState.READY);
          broadcastDeleted(key, path);
        } else {
          AudioCacheService.this.broadcastErrorFile(key, getString
              (R.string.unable_to_delete_file, path));
        }
      }
    };
    FileDeleteTask task = new FileDeleteTask(callback);
    task.execute(path);
    return true;
  }

  /**
   * Only QUEUED or DOWNLOADING items can be cancelled. The downloader's CANCELLED broadcast later
   * updates the state and releases the count; nothing changes here.
   */
  public final void cancelDownload(String key) {
    if (cacheMap == null || key == null || key.length() <= 0)
      return;
    CacheItem.CacheState state = cacheMap.getState(key);
    if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING)
      return;
    Intent serviceIntent = new Intent(
        "com.fenvetor.radioadultcontemporary.FileDownloader.action.CANCEL", null,
        getApplicationContext(), FileDownloader.class);
    serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.FROM_URI", key);
    serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.TIMESTAMP", System.currentTimeMillis());
    // The current cache file name lets the CANCELLED result be matched to the current map.
    serviceIntent.putExtra("com.fenvetor.radioadultcontemporary.extra.AUDIO_CACHE_FILENAME",
        currentFilename);
    startService(serviceIntent);
  }

  /**
   * Returns CacheItem.empty() rather than null once the map is gone.
   */
  public final CacheItem getItem(String key) {
    if (cacheMap != null)
      return cacheMap.getItem(key);
    return CacheItem.empty();
  }

  public final boolean isItemStored(String key) {
    if (cacheMap != null)
      return cacheMap.isStored(key);
    return false;
  }

  public final boolean isItemCached(String key) {
    if (cacheMap != null)
      return cacheMap.isCached(key);
    return false;
  }

  /**
   * Returns "" rather than null when there is no map.
   */
  public final String getCachedPath(String key) {
    if (cacheMap != null)
      return cacheMap.getPath(key);
    return "";
  }

  /**
   * Never overwrites an existing file and never autoplays; returns downloadFile's result.
   */
  public final boolean downloadIfAbsent(String key) {
    return downloadFile(key, false, false, null);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder wrapping this instance.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    // The broadcast manager and notification manager must be set up before any receiver or map
    // callback can run.
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService
        (NOTIFICATION_SERVICE);
    // Notification channels exist only on Android O and later; the low-importance channel is
    // hidden on the lock screen, with no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string
          .audio_manager_notification_channel), NotificationManager
          .IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The field initializer normally supplies a map; a null map or the shared EMPTY map is
    // replaced so statusListener is not attached to the shared instance.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
      cacheMap = new AudioCacheMap(mapListener);
    cacheMap.statusListener = statusListener;
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.fenvetor.radioadultcontemporary.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.fenvetor.radioadultcontemporary.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.fenvetor.radioadultcontemporary.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.fenvetor.radioadultcontemporary.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.fenvetor.radioadultcontemporary.FileDownloader.broadcast.ERROR");
      // Each filter lists CATEGORY_DEFAULT, so broadcasts carrying that category still match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        broadcastManager.registerReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.fenvetor.radioadultcontemporary.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.fenvetor.radioadultcontemporary.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.fenvetor.radioadultcontemporary.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // In-flight names start as "" so the equals checks in startSaver and startLoader work on
        // strings instead of null.
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.fenvetor.radioadultcontemporary.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.fenvetor.radioadultcontemporary.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.fenvetor.radioadultcontemporary.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.fenvetor.radioadultcontemporary.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.fenvetor.radioadultcontemporary.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.fenvetor.radioadultcontemporary.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.fenvetor.radioadultcontemporary.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent and its action must be non-null. START and SET_ITEM take no action beyond keeping
    // the service started.
    String action = intent.getAction();
    if (action.equals("com.fenvetor.radioadultcontemporary.AudioCache.action.START")) {

    } else if (action.equals("com.fenvetor.radioadultcontemporary.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra(
          "com.fenvetor.radioadultcontemporary.extra.FILENAME");
      // An empty or missing FILENAME falls back to the current file; if neither exists, startSaver
      // or startLoader ignores the empty name.
      if ((fileName == null || fileName.length() == 0)
          && currentFilename != null && currentFilename.length() > 0)
        fileName = currentFilename;
      boolean onlyIfChagned = intent.getBooleanExtra(
          "com.fenvetor.radioadultcontemporary.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED the save runs only when isSaveNeeded is true; without it the map is
      // always saved.
      if (!onlyIfChagned || isSaveNeeded()) {
        saveFile(fileName);
      }
    } else if (action.equals("com.fenvetor.radioadultcontemporary.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra(
          "com.fenvetor.radioadultcontemporary.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0)
          && currentFilename != null && currentFilename.length() > 0)
        fileName = currentFilename;
      startLoader(fileName);
    } else if (action.equals("com.fenvetor.radioadultcontemporary.AudioCache.action.SET_ITEM")) {

    } else if (action.equals("com.fenvetor.radioadultcontemporary.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra(
          "com.fenvetor.radioadultcontemporary.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra(
          "com.fenvetor.radioadultcontemporary.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY",
          false);
      PendingIntent autoplayIntent = intent.getParcelableExtra
          ("com.fenvetor.radioadultcontemporary.extra.AUTOPLAY_INTENT");
      downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.fenvetor.radioadultcontemporary.AudioCache.action.DELETE")) {
      String fileName = intent.getStringExtra(
          "com.fenvetor.radioadultcontemporary.extra.FROM_URI");
      deleteCachedFile(fileName);
    }
    // START_NOT_STICKY: the system does not restart the service after killing it unless start
    // intents are still waiting to be delivered.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first so no result can arrive while the service is being torn down.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing savingFilename here lets the final save below start even if an earlier save of
      // the same file was still in flight.
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Runs while cacheMap and currentFilename are still set, so the final save uses them.
    saveCurrentCache();
    if (cacheMap != null) {
      // The map can remain in the static caches, so its listeners are cleared so that it no longer
      // calls into the destroyed service.
      cacheMap.statusListener = null;
      cacheMap.mapListener = null;
    }
    // With the map gone, the getters and setters fall back to their empty results.
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, not onBind, when clients bind again.
    return true;
  }
}
