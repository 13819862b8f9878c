/*
 * Launches Audio485391 through ServiceHost and checks the listed rows, the playback that a row tap
 * starts, and the Track info dialog. Before launch, each asset track is registered as a 2000 ms
 * ShadowMediaPlayer source with artist and year tags. The trackInfo helper hands a context item
 * straight to the screen, waits on any background tag read, idles the main looper and then takes
 * the latest dialog. The @After closes the activity and resets DataSource, so no registration or
 * transform carries into the next test.
 */
package com.renvinor.jaelani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio485391 from its launcher entry: its two asset tones show and play, and track info opens
 * through its Audio485391_TagsListener (tags) and Audio485391_TrackInfoWithoutTags (an asset that
 * can't be opened).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio485391Test {
	private ActivityController<Audio485391> controller;

	/**
	 * ACTION is joined with START and PLAY for binding, and FOLDER is joined with each resource
	 * file name to open the assets.
	 */
	private static final String ACTION = "com.renvinor.jaelani.audio.action.",
			FOLDER = "Audio485391/playlist_917071_781143_485391";

	@After
	public void resetDataSources() {
		controller.pause().stop().destroy();
		DataSource.reset();
	}

	@Test
	public void launcherEntryShowsPlaysAndTellsItsTones() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The screen opens an asset anew for its tags; its offset names it
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String file : app.getResources().getStringArray(R.array.Audio485391_track_files)) {
			try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + file)) {
				// MediaInfo(2000, 0) gives a 2000 ms track with no preparation delay.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new MediaInfo(2000, 0));
				// With the transform set, this key depends only on the start offset, so it matches
				// the source the screen builds from the descriptor it opens itself.
				DataSource tags = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// Only artist and year are set, which is why the album line is hidden at the end.
				ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
				ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
			}
		}
		ServiceHost.bindable(AudioService.class, ACTION + "START", ACTION + "PLAY");
		controller = ServiceHost.launch(Audio485391.class);
		Audio485391 screen = controller.get();
		ServiceHost.runStarted();
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		// Reads the title of every laid-out row; both tracks fit on screen, so the list holds one
		// entry per track in order.
		for (int i = 0; i < recycler.getChildCount(); i++) {
			rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		AudioService service = ServiceHost.get(AudioService.class);
		TextView title = (TextView) screen.findViewById(R.id.track_title);
		assertEquals("Audio 485391", screen.getTitle().toString());
		assertEquals(List.of("B 494", "C 523"), rows);
		assertEquals("B 494", title.getText().toString());

		// Tapping the second row starts a PLAY for it, and runStarted hands that to the service
		// before the checks. assertSame demands the very item object from the service's playlist.
		recycler.getChildAt(1).performClick();
		ServiceHost.runStarted();
		assertSame(service.getPlaylist().getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());
		assertEquals("C 523", title.getText().toString());

		// Track info for row 0 opens while row 1 plays, so the dialog follows the chosen row, not
		// the current track.
		Dialog info = trackInfo(screen, 0);
		assertEquals("B 494", text(info, R.id.title_text));
		assertEquals("Sox", text(info, R.id.artist_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the dismissal that the button click posts, after which the screen's flag is
		// clear.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.showingTrackInfo);

		// With its uri pointing at a file that no asset has, the tags can't be read. The dialog
		// falls back to the resource title and description and hides the artist line.
		service.getPlaylist().getItem(1).uri = "gone.mp3";
		info = trackInfo(screen, 1);
		assertEquals("C 523", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("A two-second tone at 523 Hz.", text(info, R.id.description_text));
	}

	/** Chooses Track info in a row's context menu and waits for the dialog. */
	private static Dialog trackInfo(Audio485391 screen, int row) throws Exception {
		// The item id carries the row index handed to the screen's handler.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		// A tag read runs as a task, and get() blocks until it ends. The idle then runs what the
		// task posted to show the dialog; when no task was started, the idle alone is enough.
		if (screen.trackInfoTask != null) {
			screen.trackInfoTask.get();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.showingTrackInfo);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
