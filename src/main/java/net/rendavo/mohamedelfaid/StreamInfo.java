/*
 * Holds one track-info result in public fields that the look-up tasks fill and the screens read; a
 * single shared instance stands for having no result.
 */
package net.rendavo.mohamedelfaid;

/**
 * What a track-info look-up found: for a live stream the server's status (online flag, listener
 * counts, bitrate, the song on air), for a file its artist, album and year tags. empty() is the
 * one "nothing found" answer; the screens compare against it by reference.
 */
public class StreamInfo
{
    /**
     * Shared by every caller that gets empty(), so its fields must never be written; a real result
     * always needs a new instance.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    /** Non-zero when the stream source is connected. */
    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /** File tags; null when the file has none. */
    public String artist;
    public String album;
    public String year;
    /**
     * Starts as "", so a result built from file tags reports an empty title rather than null.
     */
    String songTitle = "";

    public static StreamInfo empty()
    {
        return EMPTY;
    }

    /** The song on air, "" when unknown. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
