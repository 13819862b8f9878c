/*
 * Exercises AudioCacheService against a local HttpServer with three endpoints: a full audio reply
 * that counts its hits, an HTML reply, and a slow trickle. A receiver collects the service's
 * broadcasts. pump stands in for the system by delivering started intents to services it creates
 * once, then idling the main looper. waitFor polls a condition and pumps between tries, so work on
 * other threads can finish. The tests cover download and delete, a repeat download of a cached
 * location, a refused content type, a cancel, saving and loading a cache map file, and merging a
 * second file into the current map.
 */
package com.renvinor.jaelani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.renvinor.jaelani.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Sent as the body of every audio reply and compared byte for byte with the downloaded file.
	 * Only its length matters, and answer() may send at most this many bytes.
	 */
	private static final byte[] AUDIO = new byte[20000];
	private static final String BROADCAST = "com.renvinor.jaelani.AudioCache.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Keyed by class name, so pump creates each service once and tearDown destroys them all,
	 * including the cache service built directly.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Counts /tone.mp3 requests, which shows whether a cached location went to the network again.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;
	private String base;
	private AudioCacheService acs;
	/**
	 * Raised for each delivered intent, so every onStartCommand gets a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.mp3", exchange -> {
			hits.incrementAndGet();
			answer(exchange, "audio/mpeg", AUDIO.length);
		});
		// A 100-byte reply typed as HTML, on which the download is expected to fail by its content
		// type.
		server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", 100));
		// Trickles 1 KB every 50 ms until the client goes away.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Length 0 means a chunked reply of no fixed size.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// 1200 writes of 1 KB, 50 ms apart, cap the reply at about a minute. A write fails
				// once the client disconnects, and the empty catch ends the handler quietly.
				for (int i = 0; i < 1200; i++) {
					out.write(AUDIO, 0, 1024);
					out.flush();
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
			}
		});
		// Without an executor, the server handles requests on its single dispatcher thread, so the
		// slow handler would hold up every other request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(BROADCAST + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Created but not started, and stored in services so that pump sends its started intents
		// to this same instance.
		acs = startCacheService();
	}

	@After
	public void tearDown() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Stopping with no delay also ends any open trickle.
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, String type, int length) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, length);
		try {
			// Writes the first length bytes; the close in finally ends the exchange even if the
			// write fails.
			exchange.getResponseBody().write(AUDIO, 0, length);
		} finally {
			exchange.close();
		}
	}

	private AudioCacheService startCacheService() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioCacheService.class.getName(), controller);
		return controller.get();
	}

	/**
	 * Does the system's part: hands each started intent to its service, created once, then runs
	 * what was posted to the main looper.
	 */
	@SuppressWarnings("unchecked")
	private void pump() throws ClassNotFoundException {
		Intent intent;
		// getNextStartedService takes each queued intent off once, so no intent is delivered
		// twice.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (!services.containsKey(name)) {
				// The component's class is loaded and its service built the first time it appears.
				services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name)).create());
			}
			services.get(name).get().onStartCommand(intent, 0, ++startId);
		}
		// Idling runs main-looper work, such as the local broadcasts the services sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(BooleanSupplier condition) throws Exception {
		// Checks up to 500 times, 20 ms apart (about 10 s), pumping each round. The final assert
		// fails the test on timeout.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			pump();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Returns the first matching broadcast, or null when none came.
	 */
	private Intent received(String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(BROADCAST + action)) {
				return intent;
			}
		}
		return null;
	}

	private int count(String action) {
		int count = 0;
		for (Intent intent : broadcasts) {
			count += intent.getAction().equals(BROADCAST + action) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void downloadsThenDeletesATrack() throws Exception {
		String url = base + "/tone.mp3";
		assertTrue(acs.download(url));
		waitFor(() -> received("DOWNLOADED") != null);
		String path = acs.getFilePath(url);
		// The DOWNLOADED broadcast carries the same path that getFilePath reports.
		assertEquals(path, received("DOWNLOADED").getStringExtra("com.renvinor.jaelani.extra.TO_PATH"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(acs.isCached(url));
		assertEquals(CacheState.DOWNLOADED, acs.getItem(url).state);

		assertTrue(acs.deleteItem(url));
		waitFor(() -> received("DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(acs.isCached(url));
		// After a delete, the item stays known and goes back to READY.
		assertEquals(CacheState.READY, acs.getItem(url).state);
	}

	@Test
	public void cachedLocationIsNotFetchedAgain() throws Exception {
		String url = base + "/tone.mp3";
		acs.download(url);
		waitFor(() -> received("DOWNLOADED") != null);
		// A second download of a cached location returns true again. ALREADY_IN_CACHE and a hit
		// count of 1 show that no second request was made.
		assertTrue(acs.download(url));
		waitFor(() -> received("ALREADY_IN_CACHE") != null);
		assertEquals(1, hits.get());
		// Nothing is downloading, so the service is not in the foreground
		assertFalse(shadowOf(acs).isLastForegroundNotificationAttached());
		// The item reads READY after the cache hit, not DOWNLOADED.
		assertEquals(CacheState.READY, acs.getItem(url).state);
	}

	@Test
	public void refusedDownloadLeavesNoFile() throws Exception {
		String url = base + "/page.mp3";
		acs.download(url);
		waitFor(() -> acs.getItem(url).state == CacheState.ERROR);
		assertFalse(acs.isCached(url));
		// Neither the target path nor any partial file remains in the audio cache directory.
		assertFalse(new File(acs.getFilePath(url)).exists());
		// The error message names the refused content type.
		assertTrue(received("ERROR").getStringExtra("com.renvinor.jaelani.extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(0, new File(app.getCacheDir(), "audio").list().length);
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String url = base + "/slow.mp3";
		acs.download(url);
		// The cancel comes only once bytes are flowing, so it is the running download that stops.
		waitFor(() -> acs.getItem(url).state == CacheState.DOWNLOADING);
		acs.cancelDownload(url);
		waitFor(() -> acs.getItem(url).state == CacheState.CANCELLED);
		assertFalse(acs.isCached(url));
		// Cancelling leaves the audio cache directory empty.
		assertEquals(0, new File(app.getCacheDir(), "audio").list().length);
	}

	@Test
	public void savedCacheFileIsLoadedBack() throws Exception {
		String url = "http://example.invalid/a.mp3";
		acs.switchFile("saved.dat");
		// The file is not there yet: its load ends in an error.
		waitFor(() -> count("ERROR") == 1);
		// Marks the location as cached and downloaded without fetching it, so only the map is
		// saved.
		acs.setCachedFlag(url, true);
		acs.setStatus(url, CacheState.DOWNLOADED);
		// SAVE_CACHE is handed straight to onStartCommand rather than through pump.
		acs.onStartCommand(new Intent("com.renvinor.jaelani.AudioCache.action.SAVE_CACHE"), 0, 1);
		waitFor(() -> received("SAVED") != null);

		// A new service instance, as after a restart, reads the map back from the file.
		services.remove(AudioCacheService.class.getName()).destroy();
		// Clearing the static map held under this name means the new instance can learn of url
		// only by reading the file, as the isKnown check confirms.
		AudioCacheService.putCacheMap("saved.dat", null);
		acs = startCacheService();
		assertFalse(acs.isKnown(url));
		acs.switchFile("saved.dat");
		waitFor(() -> received("LOADED") != null);
		assertTrue(acs.isCached(url));
		assertEquals(CacheState.DOWNLOADED, acs.getItem(url).state);
	}

	@Test
	public void loadAndMergeTakesInASecondFile() throws Exception {
		String x = "http://example.invalid/x.mp3";
		String y = "http://example.invalid/y.mp3";
		acs.switchFile("other.dat");
		waitFor(() -> count("ERROR") == 1);
		acs.setStatus(y, CacheState.QUEUED);
		// Switching saves the outgoing map under its name.
		acs.switchFile("main.dat");
		// Both must hold: other.dat was saved with y in it, and main.dat, not yet on disk, failed
		// to load.
		waitFor(() -> count("SAVED") == 1 && count("ERROR") == 2);
		acs.setStatus(x, CacheState.QUEUED);
		// Dropping the held other.dat map leaves y known only in the file.
		AudioCacheService.putCacheMap("other.dat", null);
		assertFalse(acs.isKnown(y));

		acs.loadAndMerge("other.dat");
		waitFor(() -> received("LOADED") != null);
		// The LOADED broadcast names the file that was merged.
		assertEquals("other.dat", received("LOADED").getStringExtra("com.renvinor.jaelani.extra.FILENAME"));
		// x from the current map survives the merge, while y comes in from the file with its
		// QUEUED state.
		assertTrue(acs.isKnown(x));
		assertEquals(CacheState.QUEUED, acs.getItem(y).state);
		// The merged file is removed from disk afterwards.
		waitFor(() -> !app.getFileStreamPath("other.dat").exists());
	}
}
