/*
 * Runs all five playlist managers through the same expand, save and load cases, including the ways
 * each can fail or be cancelled. setUp empties every manager's static slot and registers one local
 * receiver for all five managers' broadcast names. handle() clears the record, starts the intent
 * and lets ServiceHost run it synchronously, then returns the broadcast suffixes in order.
 * loadStopped() instead drives a separately built service whose load blocks on a named pipe, so a
 * cancel or destroy lands while the worker is still reading.
 */
package com.renvinor.jaelani;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The five playlist managers are five copies written apart, so each test runs every manager
 * through its real service class and reads results the way the screens do: local broadcasts, the
 * manager's static slot and its static status call.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every manager's intents use this one extra prefix, so the same keys serve all five.
	 */
	private static final String EXTRA = "com.renvinor.jaelani.PlaylistManager.extra.";

	/** A manager with its own names for the shared slot, the status call and the load intent. */
	private static final class Manager {
		/**
		 * The service class that startService targets, and that ServiceHost instantiates to run
		 * the intent.
		 */
		final Class<? extends IntentService> type;
		/**
		 * Action and broadcast names are this prefix followed by "action." or "broadcast." and a
		 * name.
		 */
		final String prefix;
		final Supplier<Playlist> get;
		final Consumer<Playlist> set;
		/**
		 * Static status call: the status the manager last recorded.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		/**
		 * Each manager's own factory for a load intent, given a filename.
		 */
		final BiFunction<Context, String, Intent> loadIntent;

		Manager(Class<? extends IntentService> type, String prefix, Supplier<Playlist> get, Consumer<Playlist> set,
				Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> loadIntent) {
			this.type = type;
			this.prefix = prefix;
			this.get = get;
			this.set = set;
			this.status = status;
			this.loadIntent = loadIntent;
		}

		/**
		 * For example, Audio485373_PlaylistManager gives Audio485373, which names the resource
		 * arrays, folder and files used for that manager.
		 */
		String screen() {
			return type.getSimpleName().replace("_PlaylistManager", "");
		}
	}

	/**
	 * The managers name the same operations differently (getActionPrefix or getPrefix, readStatus
	 * or getStatus, createLoadIntent or buildLoadIntent), so each one is wired by its own method
	 * references.
	 */
	private static final Manager[] MANAGERS = {
		new Manager(Audio485373_PlaylistManager.class, Audio485373_PlaylistManager.getActionPrefix(),
				Audio485373_PlaylistManager::getSharedPlaylist, Audio485373_PlaylistManager::setSharedPlaylist,
				Audio485373_PlaylistManager::readStatus, Audio485373_PlaylistManager::createLoadIntent),
		new Manager(Audio485375_PlaylistManager.class, Audio485375_PlaylistManager.getActionPrefix(),
				Audio485375_PlaylistManager::getCurrentPlaylist, Audio485375_PlaylistManager::setCurrentPlaylist,
				Audio485375_PlaylistManager::readStatus, Audio485375_PlaylistManager::buildLoadIntent),
		new Manager(Audio485386_PlaylistManager.class, Audio485386_PlaylistManager.getActionPrefix(),
				Audio485386_PlaylistManager::getCurrentPlaylist, Audio485386_PlaylistManager::setCurrentPlaylist,
				Audio485386_PlaylistManager::getStatus, Audio485386_PlaylistManager::createLoadIntent),
		new Manager(Audio485391_PlaylistManager.class, Audio485391_PlaylistManager.getActionPrefix(),
				Audio485391_PlaylistManager::getCurrentPlaylist, Audio485391_PlaylistManager::setCurrentPlaylist,
				Audio485391_PlaylistManager::readStatus, Audio485391_PlaylistManager::createLoadIntent),
		new Manager(Audio485401_PlaylistManager.class, Audio485401_PlaylistManager.getPrefix(),
				Audio485401_PlaylistManager::getCurrentPlaylist, Audio485401_PlaylistManager::setCurrentPlaylist,
				Audio485401_PlaylistManager::getStatus, Audio485401_PlaylistManager::buildLoadIntent),
	};

	private final Application app = RuntimeEnvironment.getApplication();
	/** Each broadcast as its suffix and, where it has one, its STATUS extra. */
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * Records every matched broadcast so each test can compare the exact sequence.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			String action = intent.getAction();
			// The number 11 is the length of ".broadcast.". For example, prefix +
			// "broadcast.PLAYLIST_NOT_LOADED" carrying STATUS STALE is recorded as
			// "PLAYLIST_NOT_LOADED STALE". This relies on the prefix ending in a dot.
			broadcasts.add(action.substring(action.indexOf(".broadcast.") + 11) + (status != null ? " " + status : ""));
		}
	};

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (Manager m : MANAGERS) {
			// The slot is static, so a playlist left by an earlier test or manager would otherwise
			// leak into this one.
			m.set.accept(null);
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(m.prefix + "broadcast." + name);
			}
		}
		// A filter without this category would reject broadcasts that carry the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Without unregistering, receivers from earlier tests would keep recording into lists that
		// no longer matter.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private Intent intent(Manager m, String action) {
		// An explicit intent, so ServiceHost can find the service class from its component.
		return new Intent(m.prefix + "action." + action, null, app, m.type);
	}

	private Intent load(Manager m, String filename) {
		return intent(m, "LOAD").putExtra(EXTRA + "FILENAME", filename);
	}

	/** Starts the intent as a screen does and returns the broadcasts that the manager sent. */
	private List<String> handle(Intent intent) {
		// Only the broadcasts caused by this intent are returned.
		broadcasts.clear();
		app.startService(intent);
		// Runs onHandleIntent on this thread, then idles the main looper so the local broadcasts
		// are delivered before the copy is taken.
		ServiceHost.runStarted();
		return new ArrayList<>(broadcasts);
	}

	private int array(Manager m, String kind) {
		// Returns 0 when the screen has no such array. For example, Audio485375 with "files" looks
		// up Audio485375_track_files.
		return app.getResources().getIdentifier(m.screen() + "_track_" + kind, "array", app.getPackageName());
	}

	/**
	 * The id, folder and repeat mode set here are what the expand and reload checks expect to
	 * survive.
	 */
	private Playlist seed(Manager m) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.folder = m.screen() + "/playlist";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.playlistId = m.screen();
		return expander.build();
	}

	private void save(Playlist playlist, String filename) throws Exception {
		new Playlist.PlaylistLoader(playlist).save(app, filename);
	}

	@Test
	public void expandSavesAndLoadReadsItBack() {
		for (Manager m : MANAGERS) {
			m.set.accept(seed(m));
			// A stopped player holding the playlist takes the expanded one
			AudioService player = ServiceHost.get(AudioService.class);
			// The player holds the seeded instance, so assertSame later shows that expanding
			// replaced it with the new one.
			player.setPlaylist(m.get.get());
			Intent expand = intent(m, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(m, "files"))
					.putExtra(EXTRA + "TITLES_RES_ID", array(m, "titles"))
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(m, "descriptions"))
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(m, "types"))
					.putExtra(EXTRA + "FILENAME", m.screen() + ".json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			// SAVE_AFTER_EXPANDING makes one EXPAND intent produce both broadcasts, and in this
			// order.
			assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
			assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
			String[] files = app.getResources().getStringArray(array(m, "files"));
			Playlist expanded = m.get.get();
			assertEquals(files.length, expanded.size());
			// Item 1 shows the expanded uris follow the resource array's order.
			assertEquals(files[1], expanded.uriAt(1));
			assertEquals(m.screen() + "/playlist", expanded.folder);
			assertSame(expanded, player.getPlaylist());

			// Emptying the slot means anything found there afterwards came from the saved file.
			m.set.accept(null);
			assertEquals(singletonList("PLAYLIST_LOADED"), handle(m.loadIntent.apply(app, m.screen() + ".json")));
			// A file just written counts as FRESH, not STALE.
			assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
			Playlist loaded = m.get.get();
			assertEquals(m.screen(), loaded.id);
			// Each track comes back as it was saved, a live stream as a live stream
			for (int i = 0; i < files.length; i++) {
				assertTrue(loaded.getItem(i).matches(expanded.getItem(i)));
			}
			assertEquals(m.screen() + "/playlist", loaded.folder);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		}
	}

	@Test
	public void saveWritesTheSharedPlaylist() throws Exception {
		for (Manager m : MANAGERS) {
			m.set.accept(seed(m));
			// Only the SAVED broadcast is expected; no expand runs.
			assertEquals(singletonList("PLAYLIST_SAVED"), handle(intent(m, "SAVE").putExtra(EXTRA + "FILENAME", "saved.json")));
			assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.load(app, "saved.json");
			// Reading the file back independently of the manager confirms the shared playlist was
			// what got written.
			assertEquals(m.screen(), loader.toPlaylist(app).id);
		}
	}

	@Test
	public void loadReportsWhyNothingWasLoaded() throws Exception {
		// The first manager's file serves all five managers, because LOAD takes only a filename.
		save(seed(MANAGERS[0]), "old.json");
		File old = app.getFileStreamPath("old.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
		// 25 hours old, past the 24-hour default of an intent without MAX_AGE_MILLISECS.
		json.put("timestamp", System.currentTimeMillis() - 90000000L);
		Files.write(old.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		Files.write(app.getFileStreamPath("garbage.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));

		for (Manager m : MANAGERS) {
			// The intent carries no MAX_AGE_MILLISECS, so the 24-hour default applies.
			assertEquals(singletonList("PLAYLIST_NOT_LOADED STALE"), handle(load(m, "old.json")));
			assertEquals(PlaylistStatus.STALE, m.status.apply(app));
			// A missing file gives NOT_LOADED rather than ERROR.
			assertEquals(singletonList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load(m, "absent.json")));
			// An unreadable file fails the load without an exception.
			assertEquals(singletonList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(load(m, "garbage.json")));
			assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));
			// An empty filename is reported through ERROR, not PLAYLIST_NOT_LOADED.
			assertEquals(singletonList("ERROR ERROR_LOADING"), handle(load(m, "")));
			// The slot was emptied in setUp, and none of the failed loads filled it.
			assertNull(m.get.get());
		}
	}

	@Test
	public void expandAndSaveReportWhyTheyFailed() {
		for (Manager m : MANAGERS) {
			// EXPAND without any resource-id extras cannot expand anything.
			assertEquals(singletonList("ERROR ERROR_EXPANDING"), handle(intent(m, "EXPAND")));
			assertEquals(PlaylistStatus.ERROR_EXPANDING, m.status.apply(app));
			// Fails because the slot is still empty from setUp, even though a filename is given.
			assertEquals(singletonList("ERROR ERROR_SAVING"), handle(intent(m, "SAVE").putExtra(EXTRA + "FILENAME", "x.json")));
			m.set.accept(seed(m));
			// Now a playlist is present but no FILENAME extra is, which also fails the save.
			assertEquals(singletonList("ERROR ERROR_SAVING"), handle(intent(m, "SAVE")));
			// A cancel that came before the expand is reported once
			ServiceHost.get(m.type).onStartCommand(intent(m, "CANCEL"), 0, 1);
			assertEquals(singletonList("ERROR CANCELLED_EXPANDING"), handle(intent(m, "EXPAND")));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
		}
	}

	/**
	 * Starts a LOAD of a named pipe, so the load is held inside its read, stops it there, and only
	 * then lets a good playlist's content through. CANCEL's stopSelf ends the service; without a
	 * CANCEL, the service's end alone cancels the loader.
	 */
	private List<String> loadStopped(Manager m, byte[] content, boolean cancel) throws Exception {
		// Broadcasts from an earlier call must not end the wait below early.
		broadcasts.clear();
		// A separately built service, not ServiceHost's instance, so destroy() can end it without
		// touching the shared one.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type).create();
		// On an IntentService, onStartCommand queues the intent to its worker thread, so the load
		// runs apart from this test thread.
		controller.get().onStartCommand(load(m, "pipe.json"), 0, 1);
		// Opening the pipe for writing waits until the manager's worker opens it for reading.
		try (OutputStream out = new FileOutputStream(app.getFileStreamPath("pipe.json"))) {
			if (cancel) {
				// CANCEL arrives while the worker is still blocked opening or reading the pipe.
				controller.get().onStartCommand(intent(m, "CANCEL"), 0, 2);
			}
			controller.destroy();
			// The playlist content only arrives after the stop. A load that ignored the stop would
			// therefore report PLAYLIST_LOADED.
			out.write(content);
		}
		// Polls for at most 250 × 20 ms = 5 s, idling the main looper each time so broadcasts
		// posted from the worker are delivered, and stops at the first one.
		for (int i = 0; i < 250 && broadcasts.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return new ArrayList<>(broadcasts);
	}

	@Test
	public void cancelOrDestroyStopsARunningLoad() throws Exception {
		save(seed(MANAGERS[0]), "good.json");
		// Valid saved-playlist bytes, so a failure can only come from the stop and not from the
		// content.
		byte[] content = Files.readAllBytes(app.getFileStreamPath("good.json").toPath());
		// mkfifo must exist on the machine and exit with 0. The pipe is created once and reused
		// for every manager and every run.
		assertEquals(0, new ProcessBuilder("mkfifo", app.getFileStreamPath("pipe.json").getPath()).start().waitFor());

		for (Manager m : MANAGERS) {
			// The outcome is the same whether the stop is a CANCEL intent or only the service
			// being destroyed.
			assertEquals(singletonList("ERROR CANCELLED_LOADING"), loadStopped(m, content, true));
			assertEquals(singletonList("ERROR CANCELLED_LOADING"), loadStopped(m, content, false));
			assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));
			assertNull(m.get.get());
		}
	}
}
