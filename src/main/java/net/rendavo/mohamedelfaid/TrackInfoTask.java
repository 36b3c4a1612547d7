/*
 * Base for the look-ups: each subclass supplies doInBackground for its parameter type P, and this
 * class delivers whatever that returns to the listener.
 */
package net.rendavo.mohamedelfaid;

import android.os.AsyncTask;

/**
 * Looks up track info off the main thread and hands it to the listener on the main thread, where
 * the screens swap their progress dialog for the info dialog. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo>
{
    protected final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        listener.onTrackInfo(info);
    }
}
