/*
 * Declares a single callback that receives a cache key together with that entry's new state.
 */
package net.rendavo.mohamedelfaid;

/**
 * Told about every change of a cache entry, so AudioCacheService can count unsaved changes and
 * broadcast the entry's new status.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
