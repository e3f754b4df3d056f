/*
 * Holds one track's cache state as mutable public fields that callers set directly; empty() builds
 * a new object on every call, so a caller may change the one it gets without affecting any other
 * item.
 */
package com.lorlero.RuakRuakPikatanmp3;

/**
 * One track's entry in an AudioCacheMap. filePath is where its download is stored, hasFile is
 * set once that file is complete, and size is the value kept by AudioCacheService.setItemSize.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean hasFile;
    public String filePath = "";
    public Status status = Status.NONE;
    public int size;

    /**
     * A new item with no file and status NONE, for keys a map does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
