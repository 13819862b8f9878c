/*
 * Drives the Audio485373 screen end to end under Robolectric. It covers launch from the launcher
 * entry, the playlist the manager expands and saves, row taps, control buttons, menu items, the
 * track-info dialog, setting a ringtone and recreation. Before launch, MediaPlayer is given the
 * durations of the asset tone and the remote tone, and AudioService is made bindable through
 * ServiceHost. Each step that sends the service an intent is followed by ServiceHost.runStarted
 * before the test asserts anything. Rows, texts and menu items are looked up again from the
 * screen's views each time they are needed.
 */
package com.renvinor.jaelani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio485373Test {
	/**
	 * REMOTE must be the URL of the playlist's second track, E 660, because both its registered
	 * duration and the shared text depend on it.
	 */
	private static final String ACTION = "com.renvinor.jaelani.audio.action.",
			REMOTE = "http://127.0.0.1:8765/files/tone_660.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio485373> controller;
	private Audio485373 screen;

	/** Starts the screen from its launcher entry; the services answer once the test runs them. */
	@Before
	public void launch() throws Exception {
		try (AssetFileDescriptor afd = app.getAssets().openFd("Audio485373/playlist_917071_781143_485373/tone_440.mp3")) {
			// A 2000 ms track with no preparation delay. Durations are matched by data source, so
			// this asset descriptor is what the player must be given.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new MediaInfo(2000, 0));
		}
		// The audio host is not run here; MediaPlayer is told what its file holds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(3000, 0));
		// Registered before the activity is built, so the binding the screen makes at launch
		// reaches this host.
		ServiceHost.bindable(AudioService.class, ACTION + "START", ACTION + "PLAY");
		controller = Robolectric.buildActivity(Audio485373.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		screen = controller.get();
	}

	/** Stopping unregisters the screen's receivers from LocalBroadcastManager, which outlives a test. */
	@After
	public void stop() {
		controller.pause().stop().destroy();
		// Also clears the file-descriptor transform that the track-info test sets, so later tests
		// see the default data sources.
		DataSource.reset();
	}

	private ViewGroup rows() {
		return screen.findViewById(R.id.recycler);
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private AudioService service() {
		return ServiceHost.get(AudioService.class);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// A button may start the service with an intent, and that intent takes effect only on this
		// call.
		ServiceHost.runStarted();
	}

	private MenuItem menuItem(int id) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void menu(int id) {
		screen.onOptionsItemSelected(menuItem(id));
		ServiceHost.runStarted();
	}

	/** Long-presses the row and picks the entry with this title from its context menu. */
	private void contextMenu(int row, int title) {
		rows().getChildAt(row).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int i = 0;
		// Finds the entry by its text rather than its position. A title that is not in the menu
		// makes the search run past the end and fail on getItem.
		while (!screen.getString(title).equals(items.getItem(i).toString())) {
			i++;
		}
		shadowOf(menu).clickOnItem(i);
	}

	/** Opens the row's track info and waits for its task; gives the dialog that shows. */
	private View trackInfo(int row) throws Exception {
		contextMenu(row, R.string.audio_context_menu_track_info);
		// get() blocks until the background fetch ends. The idle that follows runs the result
		// delivery posted to the main thread, and that delivery is what shows the dialog.
		screen.pendingTrackInfoTask.get();
		shadowOf(Looper.getMainLooper()).idle();
		return shownDialog();
	}

	private View shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	@Test
	public void firstStartExpandsThroughTheManagerAndLeavesAStoppedServiceStopped() {
		// Nothing has expanded before this call. After it, the manager's status reads SAVED and
		// the three rows are shown.
		ServiceHost.runStarted();

		assertEquals(PlaylistStatus.SAVED, Audio485373_PlaylistManager.readStatus(screen));
		assertEquals(3, rows().getChildCount());
		assertEquals("A 440", text(rows().getChildAt(0), R.id.title));
		assertEquals("E 660", text(rows().getChildAt(1), R.id.title));
		assertEquals("Live tones", text(rows().getChildAt(2), R.id.title));
		// This screen autoplays only into a service that is active, or paused on another playlist
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		// The Play button stays visible because the service is stopped.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void rowTapPlaysItAndShareNamesIt() {
		ServiceHost.runStarted();
		rows().getChildAt(1).performClick();
		ServiceHost.runStarted();

		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals("E 660", text(R.id.track_title));
		// The 3000 ms registered for REMOTE shows as 0:03.
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(rows().getChildAt(1).isActivated());

		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to E 660 " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void controlButtonsAndMenuDriveTheService() {
		ServiceHost.runStarted();
		rows().getChildAt(0).performClick();
		ServiceHost.runStarted();
		// Pausing brings the Play button back, as the next assertions check.
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.next);
		assertEquals("E 660", service().getTrackTitle());

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		// The menu entry sets a mode outright, while the indicator steps through the modes; here
		// the mode moves from ONE_TRACK to ALL_TRACKS.
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		click(R.id.next);
		// Next still moves the playlist after Stop. The idle lets the list's highlight catch up
		// before the rows are checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Shuffle is on, so Next moves from E 660 to either other track
		int current = service().getPlaylist().getCurrentIndex();
		assertTrue(current == 0 || current == 2);
		for (int row = 0; row < rows().getChildCount(); row++) {
			// Only the current row is activated, and every other row is not.
			assertEquals(row == current, rows().getChildAt(row).isActivated());
		}
		menu(R.id.goto_current_track);
		// With the service stopped, this entry shows a toast even though the playlist holds a
		// current index.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReExpandsWithTheSpinnerShownUntilDone() {
		ServiceHost.runStarted();
		// Called without runStarted, so the re-expansion is still pending and the spinner is still
		// in the item's action view.
		screen.onOptionsItemSelected(menuItem(R.id.refresh));
		assertTrue(menuItem(R.id.refresh).getActionView() instanceof ProgressBar);

		ServiceHost.runStarted();
		// Once the service has run, the spinner is gone and the status is SAVED again.
		assertNull(menuItem(R.id.refresh).getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio485373_PlaylistManager.readStatus(screen));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsTitleAndDescription() throws Exception {
		// The screen opens the asset anew for its tags; its offset names it
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor afd = app.getAssets().openFd("Audio485373/playlist_917071_781143_485373/tone_440.mp3")) {
			// Tags are matched on this descriptor, offset and length, and the transform above
			// names them by offset, so the tags apply to the copy the screen opens.
			DataSource tags = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
			ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
			ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		}
		ServiceHost.runStarted();
		View info = trackInfo(0);

		assertEquals("A 440", text(info, R.id.title_text));
		// The title and description come from the playlist; artist, album and year come from the
		// retriever's tags.
		assertEquals("A two-second tone at 440 Hz, shipped with the app.", text(info, R.id.description_text));
		assertEquals("Sox", text(info, R.id.artist_text));
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
	}

	@Test
	public void ringtoneEntryReachesSetRingtoneService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted storage and the write permission let the screen pass its own checks and start
		// SetRingtoneService.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ServiceHost.runStarted();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		ServiceHost.runStarted();

		// This is non-null only after the service has entered the copied file in the media store
		// and made it the default ringtone.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void recreationRestoresTheTrackInfoAndDoesNotAutoplay() throws Exception {
		ServiceHost.runStarted();
		rows().getChildAt(0).performClick();
		ServiceHost.runStarted();
		click(R.id.pause);
		// The dialog is open before recreation, so the check below shows that it is restored.
		trackInfo(0);

		// recreate rebuilds the activity from its saved state. Later lookups must use the new
		// instance, so screen is replaced here.
		screen = controller.recreate().get();
		ServiceHost.runStarted();

		// The state is still Paused, so recreating the screen did not resume playback.
		assertEquals(AudioService.PlaybackState.Paused, service().getState());
		assertEquals("A 440", text(R.id.track_title));
		assertEquals("A 440", text(shownDialog(), R.id.title_text));
	}

	@Test
	public void nextBeforeThePlaylistArrivesToastsNoPlaylist() {
		// No runStarted has run yet, so the screen has no playlist when Next is pressed.
		click(R.id.next);
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
	}
}
