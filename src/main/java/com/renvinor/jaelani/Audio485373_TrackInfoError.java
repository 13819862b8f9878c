/*
 * Runnable that removes dialog 3 from the given screen and shows a long toast saying the track
 * info could not be obtained.
 */
package com.renvinor.jaelani;

import android.widget.Toast;

final class Audio485373_TrackInfoError implements Runnable {
	final Audio485373 audio;

	Audio485373_TrackInfoError (Audio485373 audio) {
		this.audio = audio;
	}

	// ----------------------------------------------------------------------
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
