/*
 * Fills podcast's track-info fields when a lookup for item returns, then refreshes and shows
 * dialog 2 after removing dialog 3. Title and description always come from item. Artist, album and
 * year come from trackInfo, or are blanked when it is null, and the shoutcast field is always
 * blanked. resetTrackInfo runs before any field is set.
 */
package net.rendavo.mohamedelfaid;

final class PodcastMainTrackInfoCallback implements TrackInfoListener
{
    final Podcast_1593088272_4f1d6d64ca podcast;
    final AudioItem item;

    PodcastMainTrackInfoCallback(Podcast_1593088272_4f1d6d64ca podcast, AudioItem audioItem)
    {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(StreamInfo trackInfo)
    {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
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
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoDialog();
        podcast.showingTrackInfo = true;
        podcast.applyUiLanguage();
        podcast.showDialog(2);
    }
}
