package com.renvinor.jaelani;

final class Audio485391$16 implements DownloadHelper.DownloadListener
{
    final AudioItem track;
    final Audio485391 activity;

    Audio485391$16(Audio485391 audio485391, AudioItem audioitem)
    {
        activity = audio485391;
        track = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        Audio485391.showTrackInfo(activity, track, streammetadata);
    }

    @Override
    public final void onPathResolved(String s, int i)
    {
        // Only codes -3 and -1 record the URL; all other codes are ignored.
        if (i != -3 && i != -1)
        {
            return;
        }
        activity.lastBadUrl = s;
    }
}
