/*
 * Runnable for a failed track-info fetch: it removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.renvinor.jaelani;

import android.widget.Toast;

final class Audio485401_TrackInfoError implements Runnable {
	Audio485401_TrackInfoError(Audio485401 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio485401 audio;
}
