package net.rendavo.mohamedelfaid;

final class PodcastMainDownloadListener implements UrlInfoTask.ResultCallback
{
    final Podcast_1593088272_4f1d6d64ca podcast;
    final AudioItem item;

    PodcastMainDownloadListener(Podcast_1593088272_4f1d6d64ca podcast_, AudioItem audioItem)
    {
        podcast = podcast_;
        item = audioItem;
    }

    @Override
    public final void onFailed(String s, int what)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if((what == -3) || (what == -1))
        {
            podcast.lastBadHtml = s;
        }
    }

    @Override
    public final void onTrackInfo(StreamInfo streamInfo)
    {
        // Forwards the result together with the item this listener was created for.
        podcast.loadTrackInfo(item, streamInfo);
    }
}
