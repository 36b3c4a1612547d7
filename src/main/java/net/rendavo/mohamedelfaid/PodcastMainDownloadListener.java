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
        // Only error codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if((code == -3) || (code == -1))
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
