/*
 * Drives Audio485401 through its launcher entry. It checks that the expandable playlist loads,
 * expands and saves through its manager's broadcasts, and that a refresh shows a spinner until the
 * manager finishes. It also covers live-stream track info parsed from a status page served by a
 * local HttpServer, a failed status fetch that is not tried again, and recreation while an asset's
 * tags are read. launch() makes AudioService bindable, launches the screen and runs what it
 * started. The trackInfo helpers long-press a row and click the Track info entry in the context
 * menu dialog that opens.
 */
package com.renvinor.jaelani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What Audio485401 does apart from Audio485373: its tracks include a remote file, so its playlist
 * is expandable and goes through its manager; its live stream's track info is its own code.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio485401Test {
	private ActivityController<Audio485401> controller;

	@After
	public void stopScreen() {
		// The screen leaves the shared broadcast manager, which outlives the test
		controller.pause().stop().destroy();
	}

	/**
	 * This prefix is stripped from every received action, so the list holds short names such as
	 * PLAYLIST_SAVED.
	 */
	private static final String BROADCAST = "com.renvinor.jaelani.Audio485401.PlaylistManager.broadcast.";

	@Test
	public void expandablePlaylistLoadsThroughItsManagerAndRefreshes() {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		// All five actions are registered, so an unexpected LOADED or ERROR would show up and
		// break the exact list comparisons.
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(BROADCAST + action);
		}
		// Under IntentFilter matching, every category on an intent must be in the filter, so
		// DEFAULT lets broadcasts that carry it through; broadcasts with no category match either
		// way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before launch so that broadcasts sent while the screen is created are caught.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().substring(BROADCAST.length()));
			}
		}, filter);
		Audio485401 activity = launch();

		// No saved playlist yet: the manager says NOT_LOADED, the screen expands it and the manager
		// saves it
		assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
		// getFileStreamPath resolves the name inside the app's private files directory, where the
		// saved playlist lands.
		assertTrue(app.getFileStreamPath("Audio485401_playlist.json").exists());
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		String[] titles = new String[recycler.getChildCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString();
		}
		// Every row is laid out, so the titles match the resource array in both order and count.
		assertArrayEquals(app.getResources().getStringArray(R.array.Audio485401_track_titles), titles);

		// Refresh expands again with the spinner shown until the manager is done
		broadcasts.clear();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		// There is no action view before a refresh. The ProgressBar appears only while the manager
		// works, and runStarted lets the manager finish and clear it again.
		assertNull(refresh.getActionView());
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		ServiceHost.runStarted();
		// A refresh skips the load step: only EXPANDED and SAVED follow.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
		assertNull(refresh.getActionView());
	}

	@Test
	public void liveTrackInfoShowsTheStatusPageFigures() throws Exception {
		// Port 0 binds a free port, which is read back below to build the live item's uri.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is answered, while the item's uri below points at /live on the same host
		// and port. The assertion below reads the fields in order as listeners 3, status 1 shown
		// as online, peak 7, max 100, unique 5, bitrate 128 and the song title.
		server.createContext("/7.html", exchange -> {
			// The header length is the byte count of the UTF-8 body, so the client reads exactly
			// this reply.
			byte[] body = "<body>3,1,7,100,5,128,Tone - Live</body>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			Audio485401 activity = launch();
			RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
			// The live item's status page is this test's server, not the audio host
			((PlaylistAdapter) rows.getAdapter()).getItem(1).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";

			trackInfo(rows);
			// get() waits for the status fetch off the main thread, and the idle then shows the
			// dialog that the fetch posts.
			activity.trackInfoTask.get();
			shadowOf(Looper.getMainLooper()).idle();

			View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			// The item title, a blank line, then the song title from the page.
			assertEquals("Live tones\n\nTone - Live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
			assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
					((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void failedStatusPageIsNotFetchedAgain() throws Exception {
		int port;
		// Binding and then closing a socket yields a port that nothing listens on, so the status
		// fetch fails to connect.
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		Audio485401 activity = launch();
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		((PlaylistAdapter) rows.getAdapter()).getItem(1).uri = "http://127.0.0.1:" + port + "/live";
		trackInfo(rows);
		activity.trackInfoTask.get();
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissed so that the next getLatestDialog returns the second dialog.
		ShadowDialog.getLatestDialog().dismiss();

		trackInfo(rows);
		// A null task shows that the second request started no fetch: the failed page is
		// remembered for this item.
		assertNull(activity.trackInfoTask);
		shadowOf(Looper.getMainLooper()).idle();
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Without page figures, the dialog falls back to the item's title and its resource
		// description.
		assertEquals("Live tones", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(activity.getResources().getStringArray(R.array.Audio485401_track_descriptions)[1],
				((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void recreatedWhileReadingAnAssetsTagsShowsItsTrackInfo() throws Exception {
		Audio485401 activity = launch();
		// Row 0 is an asset track, whose tags are read in a task.
		trackInfo((RecyclerView) activity.findViewById(R.id.recycler), 0);
		// Recreated before the tags are read, while the playlist loads again. Robolectric's
		// showDialog keeps no managed dialogs, so the progress dialog is restored as the system does
		activity = controller.recreate().get();
		// The same dialog id is passed to both hooks, matching what the system does when it
		// restores a managed dialog.
		activity.onPrepareDialog(3, activity.onCreateDialog(3));
		// The recreated activity holds the running task. Waiting on it and then running the
		// started services lets the dialog appear on the new instance.
		activity.trackInfoTask.get();
		ServiceHost.runStarted();

		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("D 587", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
	}

	/** Long press on the live row, then "Track info" from its context menu. */
	private static void trackInfo(RecyclerView rows) {
		trackInfo(rows, 1);
	}

	private static void trackInfo(RecyclerView rows, int row) {
		// A long press opens the row's context menu, which Robolectric shows as an AlertDialog
		// with a list.
		rows.getChildAt(row).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int i = 0;
		// The entry is found by its label rather than by a fixed position.
		while (!rows.getContext().getString(R.string.audio_context_menu_track_info).equals(items.getItem(i).toString())) {
			i++;
		}
		shadowOf(menu).clickOnItem(i);
	}

	/** Starts the screen from its launcher entry and runs the services that it starts. */
	private Audio485401 launch() {
		// Both START and PLAY are made bindable for AudioService before launching.
		ServiceHost.bindable(AudioService.class, "com.renvinor.jaelani.audio.action.START", "com.renvinor.jaelani.audio.action.PLAY");
		controller = ServiceHost.launch(Audio485401.class);
		ServiceHost.runStarted();
		return controller.get();
	}
}
