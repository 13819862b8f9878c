/*
 * Takes loaded track tags and turns them into the activity's track-info dialog. It closes the
 * loading dialog, stops the title blink and copies the title and description from the track and
 * the artist, album and year from the metadata into the activity's fields. It then refreshes the
 * views and shows the info dialog.
 */
package com.renvinor.jaelani;

final class Audio485391_TagsListener
    implements MetadataListener
{
    final AudioItem track;
    final Audio485391 activity;

    Audio485391_TagsListener(Audio485391 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown. Null metadata blanks artist, album and
        // year instead of leaving values from an earlier track.
        activity.removeDialog(Audio485391.DIALOG_GETTING_TRACK_INFO);
        Audio485391.stopTitleBlink(activity);
        activity.trackInfoTitle = track.title;
        if(metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always blanked on this path, whatever the metadata holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        // The views are refreshed only after every field is set, so the dialog shown at the end
        // reads the new values.
        Audio485391.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio485391.hideRefreshAction(activity);
        activity.showDialog(Audio485391.DIALOG_TRACK_INFO);
    }
}
