package com.renvinor.jaelani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist playlist(String id, int count) {
		String[] files = new String[count], titles = new String[count], types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "t" + i + ".mp3";
			titles[i] = "T" + i;
			types[i] = "asset";
		}
		return new Playlist.PlaylistExpander(id, "title").expand(files, titles, titles, types).build();
	}

	/** The indices that next visits from the current one until it stops. */
	private static List<Integer> nextUntilEnd(Playlist p) {
		List<Integer> visited = new ArrayList<>();
		while (p.advance(Playlist.AdvanceReason.MANUAL)) {
			visited.add(p.getCurrentIndex());
		}
		return visited;
	}

	@Test
	public void nextAndPreviousHonourRepeatAtBothEnds() {
		Playlist p = playlist("a", 3);
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());

		p.setCurrentIndex(2);
		assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void shuffleModeFollowsTheShuffleOrderFromTheCurrentTrack() {
		Playlist p = playlist("a", 5);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(3);
		p.shuffle();

		List<Integer> visited = nextUntilEnd(p);
		Set<Integer> all = new HashSet<>(visited);
		all.add(3);
		assertEquals(4, visited.size());
		assertEquals(5, all.size());

		// Back through the same order, and with ALL_TRACKS round both ends.
		p.previous();
		assertEquals((int) visited.get(2), p.getCurrentIndex());
		p.setCurrentIndex(visited.get(3));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, p.getCurrentIndex());
		p.previous();
		assertEquals((int) visited.get(3), p.getCurrentIndex());
	}

	@Test
	public void comparisonsByIdInstanceAndOrder() {
		Playlist a = playlist("a", 20), reloaded = playlist("a", 20), other = playlist("b", 20);
		assertTrue(a.isSameAs(reloaded));
		assertFalse(a.isSameAs(other));
		assertFalse(a.isSameAs(null));

		assertTrue(a.matchesPlaylist(a));
		assertFalse(a.matchesPlaylist(reloaded));

		assertTrue(a.isEquivalentTo(a));
		assertFalse(a.isEquivalentTo(reloaded));
	}

	@Test
	public void badIndicesGiveNullAndMinusOne() {
		Playlist p = playlist("a", 2);
		for (int index : new int[] {-1, 2}) {
			assertFalse(p.isValidIndex(index));
			assertNull(p.getItem(index));
			assertNull(p.uriAt(index));
		}
		assertNull(p.getCurrentItem());
		assertEquals(-1, p.indexOf(AudioItem.empty()));
		assertEquals(-1, p.indexOfUri("none.mp3"));
		assertEquals(1, p.indexOfUri("t1.mp3"));
	}

	@Test
	public void savedPlaylistLoadsBackWithItsSaveTime() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title").expand(
				new String[] {"a.mp3", "http://host/b.mp3", "http://host/live"},
				new String[] {"A", "B", "L"}, new String[] {"a", "b", "l"},
				new String[] {"asset", "remote", "live"});
		expander.folder = "Audio485373/x";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist saved = expander.build();
		saved.getItem(1).year = "2024";
		saved.setCurrentIndex(2);

		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(context, "p.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "p.json");
		assertFalse(loader.isCancelled() || loader.isFailed());
		long age = System.currentTimeMillis() - loader.timestamp;
		assertTrue(loader.timestamp >= before && age >= 0 && age <= 86400000L);

		Playlist loaded = loader.toPlaylist(context);
		assertTrue(loaded.isSameAs(saved));
		assertEquals("title", loaded.title);
		assertEquals("Audio485373/x", loaded.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(2, loaded.getCurrentIndex());
		for (int i = 0; i < 3; i++) {
			assertTrue(loaded.getItem(i).matches(saved.getItem(i)));
		}
		assertEquals("2024", loaded.getItem(1).year);
		assertTrue(loaded.getItem(2).source.isLive());
	}

	private void write(String filename, String text) throws Exception {
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void loaderReportsStaleMissingBrokenAndCancelled() throws Exception {
		long old = System.currentTimeMillis() - 90000000L;
		write("old.json", "{\"timestamp\":" + old + ",\"id\":\"a\",\"expandMode\":\"AUTOMATIC\","
				+ "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":-1,\"tracks\":[]}");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "old.json");
		assertEquals(old, loader.timestamp);
		assertTrue(System.currentTimeMillis() - loader.timestamp > 86400000L);

		try {
			new Playlist.PlaylistLoader().load(context, "missing.json");
			throw new AssertionError("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
		}

		write("broken.json", "not a playlist");
		loader = new Playlist.PlaylistLoader();
		loader.load(context, "broken.json");
		assertTrue(loader.isFailed());

		loader = new Playlist.PlaylistLoader();
		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		loader.load(context, "old.json");
		assertTrue(loader.isCancelled());
		assertNull(loader.toPlaylist(context));

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("a", null);
		expander.cancel();
		assertEquals(0, expander.expand(new String[] {"a.mp3"}, new String[] {"A"},
				new String[] {"a"}, new String[] {"asset"}).build().size());
		assertTrue(expander.isCancelled());
	}

	@Test
	public void audioItemGoesThroughAParcel() {
		AudioItem item = new AudioItem("http://host/live", "L", "l", AudioItem.Source.LIVE);
		item.artist = "Ar";
		item.album = "Al";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertTrue(AudioItem.areSame(item, copy));
		assertEquals("Ar", copy.artist);
		assertEquals("Al", copy.album);
		assertNull(copy.year);
		assertTrue(copy.isShareable() && copy.source.isLive());
		assertFalse(AudioItem.areSame(item, null));
	}

	@Test
	public void screensShipTheirTracks() throws Exception {
		assertTrue(Playlist.isExpandable(context, R.array.Audio485373_track_types, R.array.Audio485373_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio485375_track_types, R.array.Audio485375_track_files));

		for (String screen : new String[] {"485373", "485375", "485386", "485391", "485401"}) {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
			expander.folder = "Audio" + screen + "/playlist_917071_781143_" + screen;
			Playlist p = expander.withResources(context, array(screen, "files"), array(screen, "titles"),
					array(screen, "descriptions"), array(screen, "types")).build();
			assertTrue(p.size() >= 2);
			for (int i = 0; i < p.size(); i++) {
				AudioItem item = p.getItem(i);
				if (item.isAsset()) {
					context.getAssets().open(p.folder + "/" + item.uri).close();
				}
			}
		}

		Playlist p = new Playlist.PlaylistExpander(context).withResources(context, R.array.Audio485373_track_files,
				R.array.Audio485373_track_titles, R.array.Audio485373_track_descriptions,
				R.array.Audio485373_track_types).build();
		assertTrue(p.getItem(1).isRemote() && !p.getItem(1).source.isLive());
		assertTrue(p.getItem(2).source.isLive());
	}

	private int array(String screen, String kind) {
		return context.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array",
				context.getPackageName());
	}
}
