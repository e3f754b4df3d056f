/*
 * Declares no methods itself; it only groups the nested listener for cache status changes.
 */
package com.lorlero.RuakRuakPikatanmp3;

/**
 * Marks a holder of cache requests. CacheStatusListener is told of each status change made
 * through an AudioCacheMap.
 */
public interface PendingRequest {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status value);
    }
}
