/*
 * Background step of the track-info lookup for bundled files. doInBackground points a
 * MediaMetadataRetriever at the asset's byte range, lets StreamInfoTask.readTags build the result,
 * and in every case releases the retriever and closes the descriptor.
 */
package net.rendavo.mohamedelfaid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year tags of an audio file bundled in the app's assets. Reports null
 * when the file cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is used. Further ones are ignored, and a call with none throws
        // ArrayIndexOutOfBoundsException.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An asset shares one file with the rest of the APK, so the offset and length pick out
            // this file's bytes; the descriptor alone would begin at the start of the package.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamInfoTask.readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // The finally block runs after readTags has produced its value, so the retriever is
            // released only once it is no longer read.
            StreamInfoTask.release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                // Nothing was written; a failed close loses nothing.
            }
        }
    }
}
