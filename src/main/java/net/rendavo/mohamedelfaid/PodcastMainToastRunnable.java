/*
 * Removes dialog 3 from podcast and shows a long toast with the unable_to_get_track_info string,
 * run as a Runnable.
 */
package net.rendavo.mohamedelfaid;

import android.widget.Toast;

final class PodcastMainToastRunnable implements Runnable
{
    final Podcast_1593088272_4f1d6d64ca podcast;

    PodcastMainToastRunnable(Podcast_1593088272_4f1d6d64ca podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
