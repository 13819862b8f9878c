/*
 * Checks how stream and track metadata are read: StreamMetadata.parse on status lines,
 * DownloadHelper against a local HTTP server that serves a page with no status figures, and
 * HttpTrackInfoTask on a file the shadow retriever cannot read. Each task test waits on the task
 * and then runs the main looper before reading what its listener collected.
 */
package com.renvinor.jaelani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * get() waits for the background work, and idling the main looper then runs the results it
	 * posted, so the listener lists are filled before the assertions run.
	 */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusLineWithoutASongOrWithTooFewFiguresAndOtherPages() {
		// With six figures, the test expects online from the first, bitrate from the sixth and an
		// empty description.
		StreamMetadata noTitle = StreamMetadata.parse("<body>0,0,2,50,0,64</body>");
		assertEquals(0, noTitle.online);
		assertEquals(64, noTitle.bitrate);
		assertEquals("", noTitle.getDescription());

		// With five figures, or with no figure line at all, parse gives null.
		assertNull(StreamMetadata.parse("<body>0,0,2,50,64</body>"));
		assertNull(StreamMetadata.parse("<html><body><h1>It works</h1></body></html>"));
	}

	@Test
	public void liveTaskSaysWhenTheServerHasNoStatusPage() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>Not here</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		final List<Object> heard = new ArrayList<>();
		try {
			finish(new DownloadHelper(new DownloadHelper.DownloadListener() {
				@Override
				public void onMetadata(StreamMetadata metadata) {
					heard.add(metadata);
				}

				@Override
				public void onFetchFailed(String uri, int resultCode) {
					heard.add(uri + " " + resultCode);
				}
			}).execute(stream));
		} finally {
			// Stopping in finally frees the port even when the task throws.
			server.stop(0);
		}
		// The listener is expected to hear the failure with code -3 first, then onMetadata with
		// null.
		assertEquals(stream + " -3", heard.get(0));
		assertNull(heard.get(1));
	}

	@Test
	public void unreadableFileGivesNoTags() throws Exception {
		String remote = "http://127.0.0.1:9/gone.mp3";
		// The shadow retriever throws for this URL with empty headers, yet the task must still
		// deliver one TrackMetadata whose title and artist are null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		final List<TrackMetadata> heard = new ArrayList<>();
		finish(new HttpTrackInfoTask(heard::add).execute(remote));
		assertNull(heard.get(0).title);
		assertNull(heard.get(0).artist);
	}
}
