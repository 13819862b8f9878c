/*
 * Checks Audio485386 under Robolectric. Each of its track files is given a 2000 ms duration,
 * AudioService is made bindable, and the screen is launched through ServiceHost. The test expects
 * the rows C 262, D 294 and F 349, with the first tone playing after launch. A tap on the third
 * row makes that item current and playing. The screen is then destroyed and launched again while
 * the service plays, and the test checks that the third item is still current and playing.
 */
package com.renvinor.jaelani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * What Audio485386 does apart from Audio485373: its own three asset tones show and play.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio485386Test {
	private ActivityController<Audio485386> controller;

	@After
	public void stopScreen() {
		// The screen leaves the shared broadcast manager, which outlives the test
		controller.pause().stop().destroy();
	}

	private static final String ACTION = "com.renvinor.jaelani.audio.action.",
			FOLDER = "Audio485386/playlist_917071_781143_485386";

	@Test
	public void launcherEntryShowsItsThreeTonesAndPlaysThem() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// Every file in the array gets a duration, so any of the three tones can be played.
		for (String file : app.getResources().getStringArray(R.array.Audio485386_track_files)) {
			try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + file)) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new MediaInfo(2000, 0));
			}
		}
		ServiceHost.bindable(AudioService.class, ACTION + "START", ACTION + "PLAY");
		controller = ServiceHost.launch(Audio485386.class);
		Audio485386 screen = controller.get();
		ServiceHost.runStarted();
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		// Collects row titles in on-screen order, so the list assertion checks both the content
		// and the order.
		for (int i = 0; i < recycler.getChildCount(); i++) {
			rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		AudioService service = ServiceHost.get(AudioService.class);
		TextView title = (TextView) screen.findViewById(R.id.track_title);

		assertEquals("Audio 485386", screen.getTitle().toString());
		assertEquals(List.of("C 262", "D 294", "F 349"), rows);
		// A fresh launch plays the first tone.
		assertTrue(service.isPlaying());
		assertEquals("C 262", title.getText().toString());

		recycler.getChildAt(2).performClick();
		ServiceHost.runStarted();
		// assertSame checks identity, so the service's current item must be the playlist's third
		// item object itself and not an equal copy.
		assertSame(service.getPlaylist().getItem(2), service.getCurrentItem());
		assertTrue(service.isPlaying());
		assertEquals("F 349", title.getText().toString());

		// Opened afresh while the service plays, the screen leaves the track playing
		controller.pause().stop().destroy();
		controller = ServiceHost.launch(Audio485386.class);
		ServiceHost.runStarted();
		// After the relaunch, the third item is still current and playing, so opening the screen
		// again did not restart from the first tone.
		assertSame(service.getPlaylist().getItem(2), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}
}
