package com.renvinor.jaelani;

import android.widget.Toast;

final class Audio485391$19
    implements Runnable
{
    final Audio485391 activity;

    Audio485391$19(Audio485391 audio485391)
    {
        activity = audio485391;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
