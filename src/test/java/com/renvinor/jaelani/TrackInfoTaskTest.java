package com.renvinor.jaelani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusLineGivesTheFiguresAndOtherPagesNone() {
		StreamMetadata full = StreamMetadata.parse(
				"<HTML><head></head><body>3,1,7,100,5,128,Artist - Song, Live</body></html>");
		assertEquals(1, full.online);
		assertEquals(3, full.currentListeners);
		assertEquals(7, full.peakListeners);
		assertEquals(100, full.maxListeners);
		assertEquals(5, full.uniqueListeners);
		assertEquals(128, full.bitrate);
		assertEquals("Artist - Song, Live", full.getDescription());

		StreamMetadata noTitle = StreamMetadata.parse("<body>0,0,2,50,0,64</body>");
		assertEquals(0, noTitle.online);
		assertEquals(64, noTitle.bitrate);
		assertEquals("", noTitle.getDescription());

		assertNull(StreamMetadata.parse("<body>0,0,2,50,64</body>"));
		assertNull(StreamMetadata.parse("<html><body><h1>It works</h1></body></html>"));
	}

	@Test
	public void liveTaskFetchesTheStatusPageOrSaysWhyNot() throws Exception {
		final String[] page = {"<body>3,1,7,100,5,128,Song</body>"};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		final List<Object> heard = new ArrayList<>();
		DownloadHelper.DownloadListener listener = new DownloadHelper.DownloadListener() {
			@Override
			public void onMetadata(StreamMetadata metadata) {
				heard.add(metadata);
			}

			@Override
			public void onPathResolved(String content, int resultCode) {
				heard.add(content + " " + resultCode);
			}
		};
		try {
			finish(new DownloadHelper(listener).execute(stream));
			assertEquals("Song", ((StreamMetadata) heard.remove(0)).getDescription());

			page[0] = "<html><body>Not here</body></html>";
			finish(new DownloadHelper(listener).execute(stream));
			assertEquals(stream + " -3", heard.remove(0));
			assertNull(heard.remove(0));
		} finally {
			server.stop(0);
		}
		finish(new DownloadHelper(listener).execute(stream));
		assertEquals(stream + " -1", heard.remove(0));
		assertNull(heard.remove(0));
	}

	@Test
	public void assetTaskReadsTheTagsAndNoneFromAnUnreadableFile() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio485373/playlist_917071_781143_485373/tone_440.mp3");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		final List<TrackMetadata> heard = new ArrayList<>();
		finish(new AssetMetadataTask(heard::add).execute(asset));
		TrackMetadata tags = heard.get(0);
		assertEquals("Tone Sox null 2024", tags.title + " " + tags.artist + " " + tags.album + " " + tags.year);

		String remote = "http://127.0.0.1:9/gone.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		finish(new HttpTrackInfoTask(heard::add).execute(remote));
		assertNull(heard.get(1).title);
		assertNull(heard.get(1).artist);
	}
}
