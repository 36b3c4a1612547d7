package net.rendavo.mohamedelfaid;

final class PodcastMainDownloadListener implements UrlInfoTask.ResultCallback
{
    final PodcastMainActivity podcast;
    final AudioItem item;

    PodcastMainDownloadListener(PodcastMainActivity podcast_, AudioItem audioItem)
    {
        podcast = podcast_;
        item = audioItem;
    }

    @Override
    public final void onError(String s, int what)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if((what == -3) || (what == -1))
        {
            podcast.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        // Forwards the result together with the item this listener was created for.
        PodcastMainActivity.access$2700(
                podcast, item, streamInfo);
    }
}
