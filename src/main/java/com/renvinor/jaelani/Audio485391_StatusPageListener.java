package com.renvinor.jaelani;

final class Audio485391_StatusPageListener implements DownloadHelper.DownloadListener
{
    final AudioItem track;
    final Audio485391 activity;

    Audio485391_StatusPageListener(Audio485391 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        Audio485391.showTrackInfo(activity, track, metadata);
    }

    @Override
    public final void onFetchFailed(String uri, int resultCode)
    {
        // Only the codes that mean no usable status page record the URL; all other codes are
        // ignored.
        if (resultCode != DownloadHelper.RESULT_NOT_STATUS_PAGE && resultCode != DownloadHelper.RESULT_IO_ERROR)
        {
            return;
        }
        activity.lastBadUrl = uri;
    }
}
