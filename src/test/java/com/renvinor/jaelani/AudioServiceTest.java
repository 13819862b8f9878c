/*
 * Binds AudioService through ServiceHost, registering every Audio485375 asset as a 1000 ms
 * ShadowMediaPlayer source. A receiver records each STATE_CHANGED state and ERROR message in one
 * ordered list. start() sends an action with a track index and runs the started services, so each
 * test can issue commands in sequence and compare the event list. The tests cover play, next and
 * pause with the notification's tap intent, next at the end without repeat, and track ends under
 * each repeat mode, driven by advancing the main looper. They also cover failing sources, and a
 * PLAY for another playlist that fires its load intent and then plays once the playlist arrives.
 */
package com.renvinor.jaelani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * REMOTE is only a data-source key: ShadowMediaPlayer answers it from what a test registers,
	 * so nothing is fetched.
	 */
	private static final String ACTION = "com.renvinor.jaelani.audio.action.",
			BROADCAST = "com.renvinor.jaelani.broadcast.", EXTRA = "com.renvinor.jaelani.extra.",
			FOLDER = "Audio485375/playlist_917071_781143_485375", SCREEN = "com.renvinor.jaelani.Audio485375",
			REMOTE = "http://localhost/missing.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	/** STATE_CHANGED states and ERROR messages, in order. */
	private final List<String> events = new ArrayList<>();
	private AudioService service;

	@Before
	public void bind() throws IOException {
		for (String file : app.getResources().getStringArray(R.array.Audio485375_track_files)) {
			try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + file)) {
				// Each asset lasts 1000 ms with no preparation delay, so idling the looper by 1000
				// ms reaches a track's end.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new MediaInfo(1000, 0));
			}
		}

		IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
		filter.addAction(BROADCAST + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(EXTRA + "STATE");
				// A STATE_CHANGED carries STATE and an ERROR carries ERROR_MESSAGE; keeping both
				// in one list preserves the order between them.
				events.add(state != null ? state : intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			}
		}, filter);

		ServiceHost.bindable(AudioService.class, ACTION + "START");
		app.bindService(new Intent(ACTION + "START", null, app, AudioService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is a ServiceBinder whose serviceRef yields the service itself.
				service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Every test uses service, so the connection must already be delivered when bind returns.
		ServiceHost.runStarted();
	}

	private static Playlist playlist(String id, String[] files, String... types) {
		// The id serves as both constructor arguments, and one array serves as files, titles and
		// descriptions, with types giving one type per file.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
		expander.folder = FOLDER;
		return expander.expand(files, files, files, types).build();
	}

	/**
	 * The two asset tones of Audio485375, built as that screen builds its playlist.
	 */
	private Playlist assets() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).withResources(app,
				R.array.Audio485375_track_files, R.array.Audio485375_track_titles,
				R.array.Audio485375_track_descriptions, R.array.Audio485375_track_types);
		expander.folder = FOLDER;
		// The playlist id is the screen's class name, which the notification's tap intent targets.
		expander.playlistId = SCREEN;
		return expander.build();
	}

	private void start(String action, int index) {
		app.startService(new Intent(ACTION + action, null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", index));
		ServiceHost.runStarted();
	}

	@Test
	public void playsAHandedOverPlaylistThenNextAndPause() {
		Playlist playlist = assets();
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		service.setPlaylist(playlist);
		service.startTrackIndex = 0;
		service.setAutoResume(false);

		// PLAY with index 1 starts the second track, whose 1000 ms duration comes from the
		// registered MediaInfo.
		start("PLAY", 1);
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());
		assertEquals(1000, service.getDuration());
		// NEXT from the last track wraps to item 0 because repeat is ALL_TRACKS.
		start("NEXT", 0);
		start("PAUSE", 0);

		assertSame(playlist.getItem(0), service.getCurrentItem());
		// Each started track adds Preparing then Playing, and the pause adds Paused.
		assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Paused"), events);
		assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
		// The last foreground notification's tap opens the screen named by the playlist id,
		// flagged fromNotification.
		Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(SCREEN, tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void nextAtTheLastTrackWithoutRepeatGoesOnAndAStoppedServiceMovesWithoutPlaying() {
		Playlist playlist = assets();
		service.setPlaylist(playlist);

		start("PLAY", 1);
		// Without repeat, NEXT at the last track emits nothing and leaves item 1 current.
		start("NEXT", 0);
		assertSame(playlist.getItem(1), service.getCurrentItem());
		start("STOP", 0);
		// While stopped, PREVIOUS moves the playlist's index to 0 without changing the current
		// item or playing, and reports Stopped again.
		start("PREVIOUS", 0);

		assertEquals(0, playlist.getCurrentIndex());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(List.of("Preparing", "Playing", "Stopped", "Stopped"), events);
	}

	@Test
	public void theEndOfATrackRepeatsItMovesOnOrStops() {
		Playlist playlist = assets();
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		service.setPlaylist(playlist);
		start("PLAY", 0);

		// At the 1000 ms end, ONE_TRACK replays item 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertSame(playlist.getItem(0), service.getCurrentItem());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// With repeat OFF, the next end moves on to item 1; the third idle passes the last track's
		// end, where the service stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertSame(playlist.getItem(1), service.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

		assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"),
				events);
		assertTrue(service.isStopped());
	}

	@Test
	public void aSourceThatFailsGivesAnErrorAndStops() {
		// Setting REMOTE as the source throws, which gives Preparing, Stopped and the
		// unable_to_play error.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
		MediaInfo breaks = new MediaInfo(1000, 0);
		// The live source plays, then fails at 500 ms, which the idle below reaches.
		breaks.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE + "?live"), breaks);
		service.setPlaylist(playlist("remote", new String[] {REMOTE, REMOTE + "?live"}, "remote", "live"));

		start("PLAY", 0);
		start("PLAY", 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		String error = app.getString(R.string.unable_to_play, REMOTE);
		assertEquals(List.of("Preparing", "Stopped", error, "Preparing", "Playing", "Stopped",
				app.getString(R.string.unable_to_play, REMOTE + "?live")), events);
		// The position is -1 once the service has stopped after the error.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItAndWaitsForIt() throws InterruptedException {
		service.setPlaylist(playlist("other", new String[] {"tone_330.mp3"}, "asset"));
		Intent load = new Intent("LOAD").setPackage(app.getPackageName());
		// This PLAY names the SCREEN playlist while the service holds "other", and carries a
		// PendingIntent that starts the LOAD service.
		app.startService(new Intent(ACTION + "PLAY", null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", SCREEN)
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
		ServiceHost.runStarted();

		List<Intent> started = shadowOf(app).getAllStartedServices();
		// The service fired the load intent and reported no state yet.
		assertEquals("LOAD", started.get(started.size() - 1).getAction());
		assertTrue(events.isEmpty());
		final Playlist loaded = assets();
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				// onPlaylistLoaded is static and called off the main thread. The checks hold only
				// once the main looper is idled after the worker joins.
				AudioService.onPlaylistLoaded(loaded);
			}
		});
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(loaded, service.getPlaylist());
		assertSame(loaded.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}
}
