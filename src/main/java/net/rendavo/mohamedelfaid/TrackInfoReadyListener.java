/*
 * Fills the activity's track-info fields when stream info arrives for an item, then closes dialog
 * 3 and shows dialog 2. Title and description come from the item; artist, album and year come from
 * the StreamInfo, or become empty strings when it is null, and shoutcast is cleared.
 */
package net.rendavo.mohamedelfaid;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Podcast_1593088279_0879e62cad activity;
    final AudioItem item;
    
    TrackInfoReadyListener(Podcast_1593088279_0879e62cad activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(StreamInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDialog();
        activity.trackInfoShowing = true;
        // The language is applied after the fields are set and the dialog updated, just before it
        // is shown.
        activity.applyUiLanguage();
        activity.showDialog(2);
    }
}
