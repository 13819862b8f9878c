/*
 * Builds a playlist from the Audio485373 resource arrays and shows it through a PlaylistAdapter on
 * a test screen's recycler. It then checks what the rows show, which row is marked current, and
 * what tapping and long-pressing rows report back.
 */
package com.renvinor.jaelani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	@Test
	public void rowsShowTheItemsMarkTheCurrentOneAndReportTapsAndContextMenus() {
		AndromoActivityTest.Screen screen = Robolectric.setupActivity(AndromoActivityTest.Screen.class);
		Playlist playlist = new Playlist.PlaylistExpander(screen).withResources(screen,
				R.array.Audio485373_track_files, R.array.Audio485373_track_titles,
				R.array.Audio485373_track_descriptions, R.array.Audio485373_track_types).build();
		// Index 1 is current, so only the second row should come up activated.
		playlist.setCurrentIndex(1);
		List<Integer> taps = new ArrayList<>();
		List<Integer> menus = new ArrayList<>();
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(screen));
		// The tap listener receives the row's position. The context-menu callback records its
		// position and adds the track-info entry, as a screen's own menu would.
		recycler.setAdapter(new PlaylistAdapter(screen, taps::add, (menu, position) -> {
			menus.add(position);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}, playlist, R.layout.audio_list_row_audio485375));
		// Idling the main looper lets the RecyclerView lay out and bind its rows before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		// All three items of these arrays fit on screen, so every one has a child view and child
		// index equals item position.
		assertEquals(3, recycler.getChildCount());
		View row = recycler.getChildAt(1);
		assertEquals("E 660", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(playlist.getItem(1).description,
				((TextView) row.findViewById(R.id.description)).getText().toString());
		assertTrue(row.isActivated());
		assertFalse(recycler.getChildAt(0).isActivated());

		// A plain click on the third row should reach only the tap list, and a long click on the
		// second row only the menu callback.
		recycler.getChildAt(2).performClick();
		row.performLongClick();
		assertEquals(List.of(2), taps);
		assertEquals(List.of(1), menus);
	}
}
