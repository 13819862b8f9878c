/*
 * Shows track details without any metadata on the Audio485391 screen: it closes the
 * getting-track-info dialog, stops the title blink, hides the refresh action, fills the activity's
 * track-info fields from the track, refreshes their views and opens the track-info dialog.
 */
package com.renvinor.jaelani;

final class Audio485391_TrackInfoWithoutTags
    implements Runnable
{
    final AudioItem track;
    final Audio485391 activity;

    Audio485391_TrackInfoWithoutTags(Audio485391 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }

    /**
     * Same result as the metadata listener with no metadata: title and description from the track,
     * all other fields blank.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(Audio485391.DIALOG_GETTING_TRACK_INFO);
        Audio485391.stopTitleBlink(activity);
        Audio485391.hideRefreshAction(activity);
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        // The views are refreshed from the fields just set, so every field must be filled before
        // this call.
        Audio485391.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio485391.DIALOG_TRACK_INFO);
    }
}
