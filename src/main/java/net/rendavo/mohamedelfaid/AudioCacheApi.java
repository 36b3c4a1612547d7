/*
 * Two read-only look-ups by episode key, one for the saved play position and one for the download
 * state.
 */
package net.rendavo.mohamedelfaid;

/**
 * The read side of the download cache that the playlist adapters are given, so they can show an
 * episode's saved position and download state without depending on the service class.
 */
public interface AudioCacheApi {
    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);
}
