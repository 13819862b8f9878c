package com.renvinor.jaelani;

final class Audio485391$17
    implements MetadataListener
{
    final AudioItem track;
    final Audio485391 activity;

    Audio485391$17(Audio485391 audio485391, AudioItem audioitem)
    {
        activity = audio485391;
        track = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown. Null metadata blanks artist, album and
        // year instead of leaving values from an earlier track.
        activity.removeDialog(3);
        Audio485391.stopTitleBlink(activity);
        activity.trackInfoTitle = track.title;
        if(trackmetadata != null)
        {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        Audio485391.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio485391.hideRefreshAction(activity);
        activity.showDialog(2);
    }
}
