package net.rendavo.mohamedelfaid;

final class PodcastMainTrackInfoCallback implements TrackInfoListener
{
    final PodcastMainActivity podcast;
    final AudioItem item;

    PodcastMainTrackInfoCallback(PodcastMainActivity podcast_, AudioItem audioItem)
    {
        podcast = podcast_;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        PodcastMainActivity.access$4800(podcast);
        podcast.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        }
        else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Title and description always come from the item and the shoutcast field is always blank.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        PodcastMainActivity.access$4500(podcast);
        // The flag is set before showDialog(2) is called.
        podcast.showingTrackInfo = true;
        PodcastMainActivity.access$5000(podcast);
        podcast.showDialog(2);
    }
}
