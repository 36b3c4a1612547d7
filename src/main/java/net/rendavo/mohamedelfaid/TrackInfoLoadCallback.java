package net.rendavo.mohamedelfaid;

/**
 * Routes a UrlInfoTask result for one AudioItem back to the activity.
 */
final class TrackInfoLoadCallback implements UrlInfoTask.ResultCallback {
    final Podcast_1593088279_0879e62cad activity;
    final AudioItem item;
    
    TrackInfoLoadCallback(Podcast_1593088279_0879e62cad activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onFailed(String url, int errorCode)
    {
        // Only these two codes keep the URL. Other failures leave lastBadHtml as it was.
        if ((errorCode == UrlInfoTask.ERROR_NOT_A_STATUS) || (errorCode == UrlInfoTask.ERROR_NO_STATUS_PAGE)) {
            activity.lastBadHtml = url;
        }
    }
    
    @Override
    public final void onTrackInfo(StreamInfo streamInfo)
    {
        activity.showTrackInfoDialog(item, streamInfo);
    }
}
