/*
 * Holds the mutable fields of one cached episode and a copy constructor that makes snapshots of
 * it. Its enum of states maps each state to a string resource for display.
 */
package net.rendavo.mohamedelfaid;

import android.content.Context;

/**
 * One entry of the download cache: the file an episode was saved under, whether that download
 * finished, its state as the screens show it, and the play position to resume from.
 */
public class CacheItem {

    /**
     * Travels by name in the STATUS extra, so the screens parse it back with valueOf.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        /**
         * A string resource id, turned into text only when getLabel gets a Context.
         */
        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text of an episode screen's status line.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public boolean downloaded;
    public String fileName = "";
    /**
     * A new entry, including the one empty() returns, reports NONE.
     */
    public CacheState state = CacheState.NONE;
    /**
     * Play position in milliseconds.
     */
    public int progress;

    /**
     * Defaults are not downloaded, an empty file name, NONE and position 0.
     */
    public CacheItem() {
    }

    /**
     * The map hands out copies, so a reader on another thread never sees an entry half changed.
     */
    CacheItem(CacheItem other) {
        // Copies field by field; fileName is an immutable String, so sharing the reference is
        // enough.
        downloaded = other.downloaded;
        fileName = other.fileName;
        state = other.state;
        progress = other.progress;
    }

    /**
     * Stands for a key the cache does not know, so callers need no null check.
     */
    public static CacheItem empty() {
        // Returns a fresh instance on each call, so a caller that changes it affects no other
        // caller.
        return new CacheItem();
    }
}
