/*
 * Ends a failed track-info fetch on the Audio485391 screen by removing the getting-track-info
 * dialog and showing a long error toast, leaving the track-info fields unchanged.
 */
package com.renvinor.jaelani;

import android.widget.Toast;

final class Audio485391_TrackInfoError
    implements Runnable
{
    final Audio485391 activity;

    Audio485391_TrackInfoError(Audio485391 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio485391.DIALOG_GETTING_TRACK_INFO);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
