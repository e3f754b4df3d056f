/*
 * Stores a record per track key (file path, whether the file is there, status and size) and keeps
 * the records in access order. Setters create a record on demand through itemFor, lookups through
 * get count as uses, and any put may evict the oldest record and queue its file for deletion.
 * writeTo and readFrom keep the records in a small binary file, oldest first, so reading it back
 * restores the same recency order, and mergeFrom copies another map's records into this one.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by track URI, in least recently used order. Past its capacity the map
 * drops its least recently used entry and deletes that entry's file, reporting the outcome to
 * deleteListener. Status changes are reported to statusListener. Downloads are stored in the
 * "audio" folder of the app's cache directory. Screens, downloads and the saver reach a map from
 * different threads, so every access to the entries holds the map's lock.
 */
public class AudioCacheMap {

    /**
     * With capacity 0 every put evicts the entry it has just added, so EMPTY never keeps an entry
     * and its setters leave nothing behind.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    public PendingRequest.CacheStatusListener statusListener;
    public DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put: with capacity 2, a third key makes the size 3, so the least
                // recently used entry is dropped and its file queued for deletion while the caller
                // still holds the map's lock.
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    /**
     * The file is deleted in the background; a path with no file on disk is left alone.
     */
    private void deleteFile(final String key, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(boolean success) {
                    // The field is read when the deletion finishes, not when it was queued, so the
                    // listener set at that moment is the one told.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDelete(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Returns the entry for key, adding an empty one first. The caller holds the lock.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        PendingRequest.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Returns the entry itself, or an empty item that is not added when the map has no entry.
     */
    public synchronized CacheItem getItem(String key) {
        // The get counts as a use and moves the entry to the recent end; containsKey in hasItem
        // does not.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the entry has a file path, that is, once a download of it has been started.
     */
    public synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath.length() > 0;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /**
     * Returns "" when no entry has that path.
     */
    public synchronized String getItemKey(String filePath) {
        // A linear scan in least recently used order; when several entries share a path, the key
        // of the least recently used one is returned.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().filePath.equals(filePath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The listener hears of the change only when the status differs from the stored one.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        // Only the compare and store are locked; the listener runs after the lock is released, so
        // other threads are not kept waiting on it.
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    public void setSizeStatus(String key, int size, CacheItem.Status status) {
        // The size is stored first, so a listener that reads the entry when it hears of the status
        // already sees the new size.
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setSize(String key, int size) {
        itemFor(key).size = size;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).hasFile = downloaded;
    }

    public synchronized void setFilePath(String key, String path) {
        itemFor(key).filePath = path;
    }

    public String getDirectory() {
        return new File(AudioApplication.getContext().getCacheDir(), "audio").getPath();
    }

    /**
     * The file name is the URI's last path segment, with characters other than letters, digits,
     * '.', '-' and '_' replaced, after the hash of the whole URI so that equal names from
     * different servers do not collide.
     */
    public String makeFilePath(String key) {
        // Uri decodes the segment, so ".../My%20Song.mp3" gives "My Song.mp3", stored as
        // "My_Song.mp3"; a URI with no path segment gives an empty name. A negative hash is
        // written as unsigned hex, so a hash of -1 gives the prefix "ffffffff".
        String name = Uri.parse(key).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Copies every entry of other into this map. Where both hold a key, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // other's entries are copied under its lock and added under this one afterwards, so the
        // two locks are never held together and two maps merging into each other at once do not
        // wait on each other.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem source = entry.getValue();
                // Fresh items keep the two maps from sharing a mutable CacheItem; the puts follow
                // other's recency order and may evict entries here, deleting their files.
                CacheItem item = CacheItem.empty();
                item.hasFile = source.hasFile;
                item.filePath = source.filePath;
                item.status = source.status;
                item.size = source.size;
                items.put(entry.getKey(), item);
            }
        }
    }

    /**
     * Writes the entries, least recently used first, to a temporary file that then replaces file,
     * so a reader never sees a half-written map. Entries with a null key are not written.
     */
    void writeTo(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            synchronized (this) {
                // Each record is a true marker, then key, path, hasFile, status name and size; a
                // false marker ends the list. readFrom reads the same fields in the same order,
                // and only this loop holds the map's lock.
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (entry.getKey() != null) {
                        CacheItem item = entry.getValue();
                        out.writeBoolean(true);
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.filePath);
                        out.writeBoolean(item.hasFile);
                        out.writeUTF(item.status.name());
                        out.writeInt(item.size);
                    }
                }
            }
            out.writeBoolean(false);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
    }

    /**
     * Adds the entries of a file written by writeTo. A missing file throws FileNotFoundException.
     */
    void readFrom(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // Records are added in file order, oldest first, so the restored recency matches the
            // saved one; a key already present is replaced, and past capacity the oldest entries
            // are evicted with their files. A file cut short ends in EOFException after the
            // earlier records have been added.
            while (in.readBoolean()) {
                String key = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.filePath = in.readUTF();
                item.hasFile = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.size = in.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } catch (IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for a status name the enum lacks; rethrowing
            // it as IOException gives callers one exception type to handle.
            throw new IOException("Unknown status in " + file, e);
        } finally {
            in.close();
        }
    }
}
