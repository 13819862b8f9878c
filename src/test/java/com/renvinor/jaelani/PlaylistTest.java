/*
 * Checks Playlist navigation without any screen: advance and previous at both ends under each
 * repeat mode, traversal in shuffle order, and which resource arrays make a playlist expandable.
 * Playlists are built in memory from generated asset names.
 */
package com.renvinor.jaelani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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

	/**
	 * For example, count 3 gives files t0.mp3, t1.mp3, t2.mp3 with titles T0 to T2, which also
	 * serve as descriptions, and every track an asset.
	 */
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
		// The starting index is not included, only the indices each successful MANUAL advance
		// lands on.
		List<Integer> visited = new ArrayList<>();
		while (p.advance(Playlist.AdvanceReason.MANUAL)) {
			visited.add(p.getCurrentIndex());
		}
		return visited;
	}

	@Test
	public void nextAndPreviousHonourRepeatAtBothEnds() {
		Playlist p = playlist("a", 3);
		// A new playlist starts before its first track, so the first advance selects index 0.
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());

		p.setCurrentIndex(2);
		// With no repeat, completing the last track does not move and reports false.
		assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());

		// ALL_TRACKS wraps both ways: previous from 0 gives 2, and next from 2 gives 0.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the current track on completion, yet a MANUAL advance still moves on.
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
		// Shuffling after the current index is set makes the order begin at track 3.
		p.shuffle();

		List<Integer> visited = nextUntilEnd(p);
		Set<Integer> all = new HashSet<>(visited);
		all.add(3);
		// Four further distinct tracks plus the start cover all five, so each is visited exactly
		// once.
		assertEquals(4, visited.size());
		assertEquals(5, all.size());

		// Back through the same order, and with ALL_TRACKS round both ends.
		p.previous();
		assertEquals((int) visited.get(2), p.getCurrentIndex());
		p.setCurrentIndex(visited.get(3));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// From the last track in shuffle order, ALL_TRACKS wraps to the order's start, which is
		// track 3, and previous wraps back again.
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, p.getCurrentIndex());
		p.previous();
		assertEquals((int) visited.get(3), p.getCurrentIndex());
	}

	@Test
	public void onlyARemoteOrLiveTrackMakesAPlaylistExpandable() {
		assertTrue(Playlist.isExpandable(context, R.array.Audio485373_track_types, R.array.Audio485373_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio485375_track_types, R.array.Audio485375_track_files));
	}
}
