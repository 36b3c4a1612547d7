/*
 * Reads the tags of one media source in the background with a MediaMetadataRetriever and returns
 * them as a new StreamInfo. The base task then hands that result to the listener on the main
 * thread. Only the first parameter is used.
 */
package net.rendavo.mohamedelfaid;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year tags of an episode from its URL (or a local path). Reports null
 * when the source cannot be read.
 */
public class StreamInfoTask extends TrackInfoTask<String>
{
    public StreamInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris)
    {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Remote sources go through the overload that takes request headers, here an empty
            // map; anything else is passed on as a path.
            if (uri.startsWith("http://") || uri.startsWith("https://"))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // setDataSource signals a source it cannot open with a runtime exception, so the
            // listener gets null here rather than empty().
            return null;
        }
        finally
        {
            // Runs after the return as well as after a failure; readTags has already copied the
            // tags into the result by then.
            release(retriever);
        }
    }

    /** Frees the retriever's native side; a failure there loses nothing already read. */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Any key the source lacks stays null in the result, and the stream fields stay 0.
     */
    static StreamInfo readTags(MediaMetadataRetriever retriever)
    {
        StreamInfo info = new StreamInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
