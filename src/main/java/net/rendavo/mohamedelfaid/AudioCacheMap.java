/*
 * Holds one CacheItem per key in an access-ordered LinkedHashMap, so every lookup, including reads
 * such as getStatus, moves that entry to the most recently used end. Setters go through obtain,
 * which creates a missing entry and may trim, and they report only when a value actually changes.
 * Readers hand out copies (getItem, getItems), so callers cannot alter entries outside the lock.
 * File names come from makeFilename and are resolved against the CacheSettings directory.
 */
package net.rendavo.mohamedelfaid;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries, keyed by episode URL. Screens sync with it from worker threads,
 * so every method is synchronized. Each change is reported to statusListener, which is how
 * AudioCacheService learns that the map needs saving. Past maxSize the least recently used entry
 * is dropped and its file deleted, which deleteListener hears about.
 */
public class AudioCacheMap {

    /**
     * Called after trim removes a downloaded entry whose file existed; deleted is File.delete's
     * result.
     */
    public interface CacheDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Stands for "no cache"; holding no entry, it drops each one as soon as it is added.
     */
    public static final AudioCacheMap NO_CACHE = new AudioCacheMap(0, null);

    /**
     * Called while the map's lock is held, so a listener must not wait on another thread that
     * needs this map.
     */
    public CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;

    /**
     * Entry limit; 0 keeps nothing.
     */
    private final int maxSize;
    /**
     * The third argument, true, orders iteration from least to most recently accessed, which trim
     * and getItems rely on.
     */
    private final LinkedHashMap<String, CacheItem> items =
        new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so changes the caller makes do not reach the map. An unknown key gets
        // CacheItem.empty() and creates no entry.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * Like the other readers it never creates an entry, but it does count as an access and
     * refreshes the key's place in the LRU order.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The play position in milliseconds, or -1 for an unknown key.
     */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    /**
     * On an unknown key the setter creates the entry even when the value equals the default, and
     * in that case no change is reported.
     */
    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // Position and state are set together and reported once, so a listener sees a single
        // change.
        if (item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setFilename(String key, String fileName) {
        CacheItem item = obtain(key);
        // equals is called on the argument, so a null fileName throws NullPointerException.
        if (!fileName.equals(item.fileName)) {
            item.fileName = fileName;
            changed(key, item);
        }
    }

    /**
     * A file name for the URL: its last path segment, made safe for a file system, behind the
     * URL's hash so two episodes called "episode.mp3" do not share a file. Another entry's name is
     * never reused.
     */
    public synchronized String makeFilename(String key) {
        String path = key;
        int end = path.indexOf('?');
        if (end >= 0) path = path.substring(0, end);
        // A URL that ends in "/" has an empty last segment, so the name is only the hash and a
        // dash.
        String base = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String name = Integer.toHexString(key.hashCode()) + "-" + base;
        // A clash with another key's fileName moves on to hash-2-base, hash-3-base and so on. The
        // key's own current name is not a clash, so calling this again for the same key can return
        // the name it already holds. The name is not stored here: it only counts as taken once
        // setFilename records it.
        for (int n = 2; usedByOther(key, name); n++)
            name = Integer.toHexString(key.hashCode()) + "-" + n + "-" + base;
        return name;
    }

    public String getDirectory() {
        return CacheSettings.getDirectory();
    }

    /**
     * Takes a key or a bare file name (the screens pass CacheItem.fileName).
     */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        // A key with an empty fileName, or an argument that is not a key, is treated as a file
        // name itself and joined to the directory as given.
        String name = item != null && item.fileName.length() > 0 ? item.fileName : keyOrFileName;
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The key whose file is at filePath, or "" when none is.
     */
    public synchronized String getCacheKey(String filePath) {
        // Only the last path component is compared, so the directory part of filePath is ignored.
        String name = new File(filePath).getName();
        // Linear scan. If two entries share a name, the one used least recently wins; iterating
        // does not change the order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName))
                return entry.getKey();
        }
        return "";
    }

    /**
     * Copies of all entries, least recently used first; for saving and merging.
     */
    public synchronized Map<String, CacheItem> getItems() {
        // A plain insertion-ordered map, so the copy keeps the LRU order at the time of the call
        // and reading it later does not reorder it.
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        return copy;
    }

    /**
     * The other map's entries replace this map's entries with the same key. The copy is taken
     * before this map is locked, so two maps merging into each other cannot deadlock.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others = other.getItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                // put counts as an access, so merged entries become the most recent in the other
                // map's order. The copies from getItems are stored directly.
                items.put(entry.getKey(), entry.getValue());
                // Reported for every merged entry, whether or not it differed from what was held.
                changed(entry.getKey(), entry.getValue());
            }
            // Trimmed once after all puts. When the union exceeds maxSize, this map's own unmerged
            // entries go first, then the other map's in its order.
            trim();
        }
    }

    private boolean usedByOther(String key, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName) && !key.equals(entry.getKey()))
                return true;
        }
        return false;
    }

    /**
     * Reached only from synchronized setters, so it always runs under the map's lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // With maxSize 0, as in NO_CACHE, trim drops the new item at once. obtain still
            // returns it, so the setter changes a detached item and reports a key the map no
            // longer holds.
            trim();
        }
        return item;
    }

    /**
     * Reports the entry's state for every kind of change, including changes to the file name and
     * the position.
     */
    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.state);
    }

    /**
     * Drops least recently used entries past maxSize; a downloaded entry takes its file along.
     */
    private void trim() {
        // Each pass removes the eldest entry. An entry that is not downloaded, or whose file is
        // missing, is removed without any deletion or report.
        while (items.size() > maxSize) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            CacheItem item = eldest.getValue();
            // An empty fileName would resolve to the directory itself; the length check below
            // keeps trim from deleting that.
            File file = new File(getDirectory(), item.fileName);
            if (item.downloaded && item.fileName.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null)
                    deleteListener.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), deleted);
            }
        }
    }
}
