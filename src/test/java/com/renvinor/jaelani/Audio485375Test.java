/*
 * Checks Audio485375 under Robolectric. Each asset named in its track-file array is given a 2000
 * ms duration, AudioService is made bindable, and the screen is launched through ServiceHost. The
 * test lays the list out by hand and checks two rows in order. It expects the first track to be
 * playing after launch, then taps the second row and checks that it plays with its duration shown.
 */
package com.renvinor.jaelani;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * What Audio485375 does apart from Audio485373: its own playlist, built from its track arrays
 * without the playlist manager, shows and plays.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio485375Test {
	private ActivityController<Audio485375> controller;

	@After
	public void stopScreen() {
		// The screen leaves the shared broadcast manager, which outlives the test
		controller.pause().stop().destroy();
	}

	/**
	 * Asset paths are FOLDER, a slash and a file name from the track-file array.
	 */
	private static final String ACTION = "com.renvinor.jaelani.audio.action.",
			FOLDER = "Audio485375/playlist_917071_781143_485375";

	@Test
	public void ownPlaylistShowsAndPlays() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// Every listed file gets a duration, so MediaPlayer knows the length of whichever track
		// plays.
		for (String file : app.getResources().getStringArray(R.array.Audio485375_track_files)) {
			try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + file)) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new MediaInfo(2000, 0));
			}
		}
		ServiceHost.bindable(AudioService.class, ACTION + "START", ACTION + "PLAY");

		controller = ServiceHost.launch(Audio485375.class);
		Audio485375 screen = controller.get();
		ServiceHost.runStarted();

		assertEquals("Audio 485375", screen.getTitle().toString());
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list is measured and laid out by hand at 480 by 800, enough room for both rows,
		// before its children are counted.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 800);
		assertEquals(2, recycler.getChildCount());
		assertEquals("E 330", ((TextView) recycler.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("G 392", ((TextView) recycler.getChildAt(1).findViewById(R.id.title)).getText().toString());

		// A fresh start plays the first track; a tap on the second row plays that one.
		AudioService service = ServiceHost.get(AudioService.class);
		// The service is already playing after the single runStarted, with no row tapped.
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("E 330", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		recycler.getChildAt(1).performClick();
		ServiceHost.runStarted();
		// The idle runs the main-thread work that updates the title and time labels for the new
		// track.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("G 392", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// The 2000 ms registered above shows as 0:02.
		assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
	}
}
