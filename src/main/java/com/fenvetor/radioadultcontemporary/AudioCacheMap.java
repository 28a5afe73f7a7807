package com.fenvetor.radioadultcontemporary;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track URI. It is shared between the cache service
 * and its worker services, so every access is synchronized; listeners are called outside the lock.
 */
public class AudioCacheMap {
  public interface MapListener {
    void onFileDeleteResult(String key, String path, boolean success);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  private static final int MAGIC = 0x41434d31; // "ACM1"

  MapListener mapListener;
  CacheLoader.StatusListener statusListener;
  private final Map<String, CacheItem> items = new LinkedHashMap<>();
  private String directory = new File(Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();

  public AudioCacheMap(MapListener listener) {
    mapListener = listener;
  }

  /**
   * Takes over the records of other. Where both hold a key, this map's record stays only when its
   * file is cached and other's is not.
   */
  public void mergeFrom(AudioCacheMap other) {
    Map<String, CacheItem> entries = new LinkedHashMap<>();
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        entries.put(entry.getKey(), entry.getValue().copy());
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
        CacheItem mine = items.get(entry.getKey());
        if (mine == null || entry.getValue().cached || !mine.cached)
          items.put(entry.getKey(), entry.getValue());
      }
    }
  }

  public synchronized boolean isStored(String key) {
    return items.containsKey(key);
  }

  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.cached;
  }

  /**
   * The cached file of a key. A key that is not a URI in the map is taken as a file name in the
   * cache directory. Never null.
   */
  public synchronized String getPath(String key) {
    CacheItem item = items.get(key);
    if (item != null)
      return item.fileName;
    if (key == null || key.length() <= 0 || key.indexOf(':') >= 0)
      return "";
    return new File(key).isAbsolute() ? key : new File(directory, key).getPath();
  }

  /**
   * A different file that was stored for the key before is deleted, and the result reported to
   * mapListener.
   */
  public void putPath(final String key, String path) {
    final String old;
    synchronized (this) {
      CacheItem item = item(key);
      old = item.fileName;
      item.fileName = path;
    }
    if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
      new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public void onDeleteResult(boolean success) {
          MapListener listener = mapListener;
          if (listener != null)
            listener.onFileDeleteResult(key, old, success);
        }
      }).execute(old);
    }
  }

  /**
   * A path in the cache directory named after the last segment of the URI that neither exists nor
   * is stored for another key: "song.mp3", then "song-1.mp3" and so on.
   */
  public synchronized String generatePath(String key) {
    String name = key == null ? "" : key;
    int query = name.indexOf('?');
    if (query >= 0)
      name = name.substring(0, query);
    name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    if (name.length() <= 0 || name.startsWith("."))
      name = "audio" + name;
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    File file = new File(directory, name);
    for (int i = 1; file.exists() || isPathStored(file.getPath()); i++)
      file = new File(directory, base + "-" + i + extension);
    return file.getPath();
  }

  private boolean isPathStored(String path) {
    for (CacheItem item : items.values()) {
      if (path.equals(item.fileName))
        return true;
    }
    return false;
  }

  public synchronized String getDirectory() {
    return directory;
  }

  /** A copy of the record, or an empty record for an unknown key. */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.copy() : CacheItem.empty();
  }

  public synchronized CacheItem.CacheState getState(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.state : CacheItem.CacheState.NONE;
  }

  /** Creates the record if needed; a change is reported to statusListener. */
  public void setState(String key, CacheItem.CacheState state) {
    boolean changed;
    synchronized (this) {
      CacheItem item = item(key);
      changed = item.state != state;
      item.state = state;
    }
    CacheLoader.StatusListener listener = statusListener;
    if (changed && listener != null)
      listener.onStatusChanged(key, state);
  }

  public synchronized void setFlag(String key, boolean cached) {
    CacheItem item = items.get(key);
    if (item != null)
      item.cached = cached;
  }

  public synchronized void setProgress(String key, int progress) {
    CacheItem item = items.get(key);
    if (item != null)
      item.progress = progress;
  }

  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /** Writes the directory and every record; read() reads it back. */
  synchronized void write(OutputStream stream) throws IOException {
    DataOutputStream out = new DataOutputStream(stream);
    out.writeInt(MAGIC);
    out.writeUTF(directory);
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.state.name());
      out.writeBoolean(item.cached);
      out.writeUTF(item.fileName);
      out.writeInt(item.progress);
    }
    out.flush();
  }

  /** Throws IOException for anything that is not a whole map written by write(). */
  static AudioCacheMap read(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    if (in.readInt() != MAGIC)
      throw new IOException("Not an audio cache file");
    AudioCacheMap map = new AudioCacheMap(null);
    map.directory = in.readUTF();
    int count = in.readInt();
    if (count < 0)
      throw new IOException("Bad record count " + count);
    for (int i = 0; i < count; i++) {
      String key = in.readUTF();
      CacheItem item = new CacheItem();
      try {
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
      } catch (IllegalArgumentException e) {
        throw new IOException("Bad cache state", e);
      }
      item.cached = in.readBoolean();
      item.fileName = in.readUTF();
      item.progress = in.readInt();
      map.items.put(key, item);
    }
    if (in.read() != -1)
      throw new IOException("Trailing data");
    return map;
  }
}
