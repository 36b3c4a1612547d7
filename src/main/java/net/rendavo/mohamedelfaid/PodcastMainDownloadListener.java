package net.rendavo.mohamedelfaid;

final class PodcastMainDownloadListener implements UrlInfoTask.ResultCallback
{
    final Podcast_1593088272_4f1d6d64ca podcast;
    final AudioItem item;

    PodcastMainDownloadListener(Podcast_1593088272_4f1d6d64ca podcast, AudioItem audioItem)
    {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void onFailed(String url, int code)
    {
        // Only the two codes that mean no status at this url keep it in lastBadHtml; other codes
        // are ignored.
        if((code == UrlInfoTask.ERROR_NOT_A_STATUS) || (code == UrlInfoTask.ERROR_NO_STATUS_PAGE))
        {
            podcast.lastBadHtml = url;
        }
    }

    @Override
    public final void onTrackInfo(StreamInfo streamInfo)
    {
        // Forwards the result together with the item this listener was created for.
        podcast.loadTrackInfo(item, streamInfo);
    }
}
