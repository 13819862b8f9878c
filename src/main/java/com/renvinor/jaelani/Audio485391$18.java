package com.renvinor.jaelani;

final class Audio485391$18
    implements Runnable
{
    final AudioItem track;
    final Audio485391 activity;

    Audio485391$18(Audio485391 audio485391, AudioItem audioitem)
    {
        activity = audio485391;
        track = audioitem;
    }

    /**
     * Same result as the metadata listener with no metadata: title and description from the track,
     * all other fields blank.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio485391.stopTitleBlink(activity);
        Audio485391.hideRefreshAction(activity);
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        Audio485391.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
