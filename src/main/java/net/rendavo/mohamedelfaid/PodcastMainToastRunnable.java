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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
