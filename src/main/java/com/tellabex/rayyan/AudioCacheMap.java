/*
 * Keeps cache items in a LinkedHashMap in insertion order, so the first key is the oldest. item()
 * appends new keys, and removeEldestEntry trims past capacity by starting an off-thread delete of
 * the dropped file. Item accessors lock on the map, while status changes notify statusListener
 * after the lock is released. read and write convert the whole map to and from a JSON array in the
 * same order, and merge copies another map's entries in as newest.
 */
package com.tellabex.rayyan;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The items of one audio cache file by uri, oldest first. It holds at most capacity items: past
 * that the oldest is dropped and its file deleted, and deleteListener hears how that went. Status
 * changes go to statusListener. It is kept in the app's private files as JSON.
 */
final class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0 every added item is dropped at once, so EMPTY never keeps an item; its path
     * is still empty then, so no file is deleted.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    /**
     * Insertion order, not access order: get and a re-put don't move a key, which is why merge
     * removes before putting.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after each put that adds a key; with capacity 3, adding a fourth key drops
            // the first one added.
            if (size() <= capacity) return false;
            deleteFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String key, final String path) {
        // An empty path means no file was stored, so nothing is deleted and the listener hears
        // nothing.
        if (path.length() > 0) {
            new FileDeleteTask(success -> {
                // Runs after the delete, from FileDeleteTask's onPostExecute; deleteListener is
                // read then, not when the delete started.
                if (deleteListener != null) deleteListener.onDeleted(key, path, success);
            }).execute(path);
        }
    }

    /** The item of key, added as the newest when there is none yet. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Adding may evict the oldest item when the map is full.
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Outside the lock, so the listener runs without holding this map's monitor.
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    synchronized void setComplete(String key, boolean complete) {
        item(key).complete = complete;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Two separately locked steps; another thread may see the new progress before the new status.
     */
    void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Null when the uri has no item. */
    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? null : item.status;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A fresh default item each time, never stored, so changing it has no effect on the map.
        return item == null ? CacheItem.empty() : item;
    }

    /** True when the uri's download completed. */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.complete;
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.path;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /** A file in the cache directory named after the uri. */
    String createPath(String key) {
        // The hex hash prefix keeps uris with the same file name apart, unless their hash codes
        // match.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + AudioCacheService.fileNameOf(key)).getAbsolutePath();
    }

    String getDirectory() {
        // The same folder under external storage for every map, whatever its capacity or file.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.tellabex.rayyan/cache/audio").getAbsolutePath();
    }

    /** Where the item's file is when the cache directory has moved: its name in getDirectory(). */
    String getAlternatePath(String key) {
        String path = getPath(key);
        // For example, a stored path ending in /old/abc_song.mp3 becomes getDirectory() followed
        // by /abc_song.mp3.
        return path.length() == 0 ? "" : new File(getDirectory(), new File(path).getName()).getAbsolutePath();
    }

    /** Takes in the other map's items, which replace this map's items of the same uri. */
    void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // Entries are copied under the other map's lock, then added under this one's, so the
            // two locks are never held together.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Removing first moves a replaced uri to the newest position, where a plain put
                // would keep its old place; each new key may evict the oldest.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Throws FileNotFoundException when the file is missing. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Capacity applies while reading: a file with more entries than capacity drops its oldest
        // and deletes their files, and with no delete listener nobody hears of it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (Scanner scanner = new Scanner(context.openFileInput(filename), "UTF-8")) {
            // The \A delimiter makes the whole stream one token; an empty file gives an empty
            // string, which is not a JSON array and ends as an IOException.
            JSONArray array = new JSONArray(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.item(object.getString("key"));
                item.path = object.getString("path");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.complete = object.getBoolean("complete");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Written in insertion order, so read restores the same oldest-first order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("status", item.status.name()).put("progress", item.progress)
                        .put("complete", item.complete));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
