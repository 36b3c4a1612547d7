/*
 * A single-method callback; UrlInfoTask.ResultCallback extends it to add failure codes.
 */
package net.rendavo.mohamedelfaid;

/**
 * Receives the result of a TrackInfoTask on the main thread; info may be null when a file could
 * not be read.
 */
public interface TrackInfoListener
{
    void onTrackInfo(StreamInfo info);
}
