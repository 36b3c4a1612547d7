/*
 * Shows track info for an item using only the item's own data: it closes dialog 3, resets the
 * activity's track-info fields, sets title and description, leaves artist, album, year and
 * shoutcast empty, refreshes the dialog and opens dialog 2.
 */
package net.rendavo.mohamedelfaid;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast_1593088279_0879e62cad activity;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Podcast_1593088279_0879e62cad activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // The language is applied before the fields are filled here, whereas
        // TrackInfoReadyListener applies it just before showing.
        activity.applyUiLanguage();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDialog();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
