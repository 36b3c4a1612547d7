package net.rendavo.mohamedelfaid;

final class PodcastMainTrackInfoRunnable implements Runnable
{
    final PodcastMainActivity podcast;
    final AudioItem item;

    PodcastMainTrackInfoRunnable(PodcastMainActivity podcast_, AudioItem audioItem)
    {
        podcast = podcast_;
        item = audioItem;
    }

    /**
     * Fills the same fields as PodcastMainTrackInfoCallback with no track info: item title and
     * description, every other field blank.
     */
    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        PodcastMainActivity.access$4800(podcast);
        PodcastMainActivity.access$5000(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        PodcastMainActivity.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
