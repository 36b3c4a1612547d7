/*
 * Shows podcast's track-info dialog 2 for item without any lookup result. After removing dialog 3
 * and resetting, it sets title and description from item and blanks artist, album, year and
 * shoutcast. Unlike PodcastMainTrackInfoCallback, applyUiLanguage runs before the fields are set.
 */
package net.rendavo.mohamedelfaid;

final class PodcastMainTrackInfoRunnable implements Runnable
{
    final Podcast_1593088272_4f1d6d64ca podcast;
    final AudioItem item;

    PodcastMainTrackInfoRunnable(Podcast_1593088272_4f1d6d64ca podcast, AudioItem audioItem)
    {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.applyUiLanguage();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoDialog();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
