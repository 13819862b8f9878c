package com.renvinor.jaelani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What Audio485401 does apart from Audio485373: its tracks include a remote file, so its playlist
 * is expandable and goes through its manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio485401Test {
	private ActivityController<Audio485401> controller;

	@After
	public void stopScreen() {
		// The screen leaves the shared broadcast manager, which outlives the test
		controller.pause().stop().destroy();
	}

	private static final String BROADCAST = "com.renvinor.jaelani.Audio485401.PlaylistManager.broadcast.";

	@Test
	public void expandablePlaylistLoadsThroughItsManagerAndRefreshes() {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(BROADCAST + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().substring(BROADCAST.length()));
			}
		}, filter);
		ServiceHost.bindable(AudioService.class, "com.renvinor.jaelani.audio.action.START", "com.renvinor.jaelani.audio.action.PLAY");

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio485401.class);
		controller = Robolectric.buildActivity(Audio485401.class, launcher).setup();
		Audio485401 activity = controller.get();
		ServiceHost.runStarted();

		// No saved playlist yet: the manager says NOT_LOADED, the screen expands it and the manager
		// saves it
		assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
		assertTrue(app.getFileStreamPath("Audio485401_playlist.json").exists());
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		String[] titles = new String[recycler.getChildCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString();
		}
		assertArrayEquals(app.getResources().getStringArray(R.array.Audio485401_track_titles), titles);

		// Refresh expands again with the spinner shown until the manager is done
		broadcasts.clear();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		assertNull(refresh.getActionView());
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		ServiceHost.runStarted();
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
		assertNull(refresh.getActionView());
	}
}
