package clar.goth.luna;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An LRU map of uri to CacheItem. Past its capacity the least recently used entry is dropped, its
 * file deleted and the deletion reported to deleteListener. State changes go to statusListener.
 * Methods are synchronized: the prefetch task and the cache file services use maps off the UI
 * thread.
 */
public class AudioCacheMap {

  public interface Listener {
    void onFileDeleted(String fromUri, String toPath, boolean deleted);
  }

  /** A shared map that stands for no cache. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public Listener deleteListener;
  public PendingLoad.Listener statusListener;

  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap(final int capacity, Listener deleteListener) {
    this.deleteListener = deleteListener;
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= capacity) return false;
        String path = pathOf(eldest.getValue());
        if ((path.length() > 0) && new File(path).exists()) {
          boolean deleted = new File(path).delete();
          if (AudioCacheMap.this.deleteListener != null) {
            AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
          }
        }
        return true;
      }
    };
  }

  /**
   * The cache directory: the directory for temporary files, which Android points at the app's cache
   * directory.
   */
  public String getDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
  }

  /** A file name for a uri: a hash of the uri and the uri's last segment in safe characters. */
  public String createFileName(String uri) {
    String name = uri.replaceAll("[?#].*$", "");
    name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    return Integer.toHexString(uri.hashCode()) + "_" + name;
  }

  private String pathOf(CacheItem item) {
    return ((item == null) || (item.fileName == null) || (item.fileName.length() == 0))
        ? "" : new File(getDirectory(), item.fileName).getPath();
  }

  /* The entry for a uri, made when there is none yet */
  private CacheItem entry(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = CacheItem.empty();
      items.put(uri, item);
    }
    return item;
  }

  public synchronized boolean contains(String uri) {
    return items.containsKey(uri);
  }

  /** The entry for a uri, or an empty one when the uri has none. */
  public synchronized CacheItem getItem(String uri) {
    CacheItem item = items.get(uri);
    return (item != null) ? item : CacheItem.empty();
  }

  /** The path of the uri's file, or "" when it has none. */
  public synchronized String getFilePath(String uri) {
    return pathOf(items.get(uri));
  }

  public synchronized String getName(String uri) {
    CacheItem item = items.get(uri);
    return ((item != null) && (item.fileName != null)) ? item.fileName : "";
  }

  public synchronized CacheItem.CacheState getState(String uri) {
    CacheItem item = items.get(uri);
    return (item != null) ? item.state : CacheItem.CacheState.NONE;
  }

  /** Whether the uri's file is kept in the cache. */
  public synchronized boolean isCached(String uri) {
    CacheItem item = items.get(uri);
    return (item != null) && item.isProtected;
  }

  public synchronized void setCached(String uri, boolean cached) {
    entry(uri).isProtected = cached;
  }

  public synchronized void setFileName(String uri, String fileName) {
    entry(uri).fileName = fileName;
  }

  public synchronized void setProgress(String uri, int progress) {
    entry(uri).progress = progress;
  }

  public synchronized void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
    setProgress(uri, progress);
    setState(uri, state);
  }

  /** Sets the state, telling statusListener when it changed. */
  public synchronized void setState(String uri, CacheItem.CacheState state) {
    CacheItem item = entry(uri);
    if (item.state != state) {
      item.state = state;
      if (statusListener != null) {
        statusListener.onStatusChanged(uri, state);
      }
    }
  }

  /** Takes in the other map's entries; where both hold a uri, the other map's entry wins. */
  public void merge(AudioCacheMap other) {
    ArrayList<Map.Entry<String, CacheItem>> entries;
    synchronized (other) {
      entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> e : entries) {
        items.put(e.getKey(), e.getValue());
      }
    }
  }

  /** Writes the entries, oldest first, and closes the stream. */
  public synchronized void write(OutputStream stream) throws IOException {
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
    try {
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> e : items.entrySet()) {
        CacheItem item = e.getValue();
        out.writeUTF(e.getKey());
        out.writeUTF((item.fileName != null) ? item.fileName : "");
        out.writeUTF(item.state.name());
        out.writeBoolean(item.isProtected);
        out.writeInt(item.progress);
      }
    } finally {
      out.close();
    }
  }

  /** Reads entries written by write from the file. */
  public synchronized void read(File file) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    try {
      for (int n = in.readInt(); n > 0; --n) {
        CacheItem item = entry(in.readUTF());
        item.fileName = in.readUTF();
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
        item.isProtected = in.readBoolean();
        item.progress = in.readInt();
      }
    } finally {
      in.close();
    }
  }
}
