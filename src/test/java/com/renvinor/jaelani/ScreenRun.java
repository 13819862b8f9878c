/*
 * Launches one screen of the app under Robolectric, first registering two-second media for its
 * assets and making AudioService bindable. It then hands every service started during launch to
 * ServiceHost, prints the visible state, and writes a PNG of the window. If the playlist has a
 * live or remote item, it checks that the audio host answers. It opens the live item's track info
 * through the context menu, and runs a download of the remote item through AudioCacheService and
 * FileDownloader, printing each outcome.
 */
package com.renvinor.jaelani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts a screen as its launcher entry does, prints what it shows and saves a screenshot in
 * target/screens. Not one of the tests (surefire runs only *Test classes); README gives the
 * command. The property screen names the activity's class (default Audio485373). A screen with
 * remote tracks then reaches the stand-in audio host: the track info of a live item, and
 * AudioCacheService's download of a remote file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenRun {
	/**
	 * Action names of AudioService, which bindable() maps to the real binder.
	 */
	private static final String ACTION = "com.renvinor.jaelani.audio.action.";
	/**
	 * Prefix of AudioCacheService's actions and broadcasts.
	 */
	private static final String CACHE = "com.renvinor.jaelani.AudioCache.";
	/**
	 * Extra keys of the audio-cache intents, for example TO_PATH and ERROR_MESSAGE.
	 */
	private static final String EXTRA = "com.renvinor.jaelani.extra.";

	@Test
	public void run() throws Exception {
		String screen = System.getProperty("screen", "Audio485373");
		Application app = RuntimeEnvironment.getApplication();

		// The asset tracks are two-second tones; MediaPlayer (Robolectric's) is told so.
		addAssets(app, screen);
		// The system's part: binds reach the real AudioService, started intents its services.
		ServiceHost.bindable(AudioService.class, ACTION + "START", ACTION + "PLAY");

		// Built from the property, for example -Dscreen=Audio485375 targets
		// com.renvinor.jaelani.Audio485375.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, "com.renvinor.jaelani." + screen);
		// setup() takes the activity through create, start and resume, as a launch would.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Services the screen started while coming up only run here, and their broadcasts then
		// reach the screen.
		ServiceHost.runStarted();

		// Printed before the screenshot and the remote checks, so it shows the state straight
		// after launch.
		print(activity);
		System.out.println("Screenshot: " + screenshot(activity, screen));
		remoteTracks(activity);
	}

	/**
	 * Opens the track info of the playlist's live item as a user does, and hands a download of its
	 * remote file to AudioCacheService; prints what each gives.
	 */
	private static void remoteTracks(Activity activity) throws Exception {
		// The activity must declare a field of type Playlist. Its first such field is used.
		Playlist playlist = field(activity, Playlist.class);
		int live = -1;
		AudioItem remote = null;

		// If several items match, the last live and the last remote item are kept.
		for (int i = 0; i < playlist.size(); i++) {
			if (playlist.getItem(i).source == AudioItem.Source.LIVE) {
				live = i;
			} else if (playlist.getItem(i).source == AudioItem.Source.REMOTE) {
				remote = playlist.getItem(i);
			}
		}

		if (live < 0 && remote == null) {
			return;
		}

		// The remote item's uri is preferred. The live one's is used only when no remote item
		// exists.
		URL host = new URL((remote != null ? remote : playlist.getItem(live)).uri);
		// The check only reports; the steps below run either way.
		System.out.println("Audio host " + host.getHost() + ":" + host.getPort() +
				(answers(host) ? " is running" : " is not running: the remote tracks fail"));

		if (live >= 0) {
			ViewGroup rows = activity.findViewById(R.id.recycler);
			// Row children are taken to match item positions, which holds while every row is laid
			// out.
			rows.getChildAt(live).performLongClick();
			AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
			ListAdapter items = menu.getListView().getAdapter();
			String entry = activity.getString(R.string.audio_context_menu_track_info);
			int i = 0;

			// The entry must be in the menu; its position is found by comparing each item's text.
			while (!entry.equals(items.getItem(i).toString())) {
				i++;
			}

			shadowOf(menu).clickOnItem(i);
			// Waiting on the screen's TrackInfoTask and then idling the main looper lets the
			// result reach the dialog before its texts are read.
			field(activity, TrackInfoTask.class).get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Track info of " + playlist.getItem(live).title + ":");

			for (String text : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
				// Multi-line texts keep the four-space indent on each line.
				System.out.println("    " + text.replace("\n", "\n    "));
			}
		}

		if (remote != null) {
			// A one-element array so the anonymous receiver can store its outcome.
			String[] outcome = new String[1];
			IntentFilter filter = new IntentFilter(CACHE + "broadcast.DOWNLOADED");
			filter.addAction(CACHE + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String path = intent.getStringExtra(EXTRA + "TO_PATH");
					// An ERROR broadcast gives its message; otherwise the downloaded file's path
					// and size are reported.
					outcome[0] = intent.getAction().endsWith("ERROR") ?
							"ERROR " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE") :
							"DOWNLOADED " + path + " (" + new File(path).length() + " bytes)";
				}
			}, filter);

			ServiceHost.get(AudioCacheService.class).onStartCommand(new Intent(CACHE + "action.DOWNLOAD", null,
					activity, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", remote.uri), 0, 1);
			// The system hands the request to FileDownloader, which runs it on its worker thread.
			List<Intent> started = shadowOf(activity.getApplication()).getAllStartedServices();
			// The intent AudioCacheService just started is the last one Robolectric recorded.
			ServiceHost.get(FileDownloader.class).onStartCommand(started.get(started.size() - 1), 0, 1);

			// Polls for at most 300 × 100 ms = 30 s. If nothing arrives, the outcome prints as
			// null.
			for (int i = 0; i < 300 && outcome[0] == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}

			System.out.println("Download of " + remote.uri + ": " + outcome[0]);
		}
	}

	/** The value of the object's own field of this type. */
	private static <T> T field(Object object, Class<T> type) throws IllegalAccessException {
		// Only fields declared on the object's own class are searched, and the type must match
		// exactly, so a subclass-typed field is skipped. Returns null when none matches.
		for (Field field : object.getClass().getDeclaredFields()) {
			if (field.getType() == type) {
				field.setAccessible(true);
				return type.cast(field.get(object));
			}
		}

		return null;
	}

	private static boolean answers(URL url) {
		// A TCP connect with a 1000 ms timeout. Any IOException, refusal or timeout alike, counts
		// as not answering.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void addAssets(Application app, String path) throws IOException {
		// An empty listing is taken to mean the path is a file; otherwise each child is visited
		// recursively.
		String[] names = app.getAssets().list(path);

		if (names.length == 0) {
			try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
				// MediaInfo(2000, 0) gives a 2000 ms duration and no preparation delay.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new MediaInfo(2000, 0));
			}
		}

		for (String name : names) {
			addAssets(app, path + "/" + name);
		}
	}

	private static void print(Activity activity) {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		System.out.println("Title: " + toolbar.getTitle());

		ViewGroup rows = activity.findViewById(R.id.recycler);
		System.out.println("Rows:");

		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// The activated row, the current track, is marked with an asterisk.
			System.out.println((row.isActivated() ? "  * " : "    ") + String.join(" | ", texts(row)));
		}

		System.out.println("Track title: " + text(activity, R.id.track_title));
		System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

		List<String> buttons = new ArrayList<>();
		collectButtons(activity.findViewById(R.id.music_controls), buttons);
		// Buttons are named by content description, in layout order.
		System.out.println("Buttons: " + String.join(", ", buttons));

		List<String> items = new ArrayList<>();
		Menu menu = toolbar.getMenu();

		for (int i = 0; i < menu.size(); i++) {
			// Hidden items are left out, so the list matches what the toolbar shows.
			if (menu.getItem(i).isVisible()) {
				items.add(menu.getItem(i).getTitle().toString());
			}
		}

		System.out.println("Menu: " + String.join(", ", items));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();

		// A TextView counts only while visible. Groups are walked depth first in child order.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}

		return texts;
	}

	private static void collectButtons(View view, List<String> buttons) {
		// A hidden view drops its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}

		if (view instanceof ImageButton) {
			// A button with no content description is listed as "null".
			buttons.add(String.valueOf(view.getContentDescription()));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectButtons(((ViewGroup) view).getChildAt(i), buttons);
			}
		}
	}

	private static File screenshot(Activity activity, String screen) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor's laid-out size, so the window must already be measured.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));

		// The path is relative to the working directory the run starts from.
		File file = new File("target/screens/" + screen + ".png");
		file.getParentFile().mkdirs();

		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		return file;
	}
}
