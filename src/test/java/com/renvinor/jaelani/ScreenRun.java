package com.renvinor.jaelani;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts a screen as its launcher entry does, prints what it shows and saves a screenshot in
 * target/screens. Not one of the tests (surefire runs only *Test classes); README gives the
 * command. The property screen names the activity's class (default Audio485373).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenRun {
	private static final String ACTION = "com.renvinor.jaelani.audio.action.";

	@Test
	public void run() throws Exception {
		String screen = System.getProperty("screen", "Audio485373");
		Application app = RuntimeEnvironment.getApplication();

		// The asset tracks are two-second tones; MediaPlayer (Robolectric's) is told so.
		addAssets(app, screen);
		// The system's part: binds reach the real AudioService, started intents its services.
		ServiceHost.bindable(AudioService.class, ACTION + "START", ACTION + "PLAY");

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, "com.renvinor.jaelani." + screen);
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		ServiceHost.runStarted();

		print(activity);
		System.out.println("Screenshot: " + screenshot(activity, screen));
	}

	private static void addAssets(Application app, String path) throws IOException {
		String[] names = app.getAssets().list(path);

		if (names.length == 0) {
			try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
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
			System.out.println((row.isActivated() ? "  * " : "    ") + String.join(" | ", texts(row)));
		}

		System.out.println("Track title: " + text(activity, R.id.track_title));
		System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

		List<String> buttons = new ArrayList<>();
		collectButtons(activity.findViewById(R.id.music_controls), buttons);
		System.out.println("Buttons: " + String.join(", ", buttons));

		List<String> items = new ArrayList<>();
		Menu menu = toolbar.getMenu();

		for (int i = 0; i < menu.size(); i++) {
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
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}

		if (view instanceof ImageButton) {
			buttons.add(String.valueOf(view.getContentDescription()));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectButtons(((ViewGroup) view).getChildAt(i), buttons);
			}
		}
	}

	private static File screenshot(Activity activity, String screen) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));

		File file = new File("target/screens/" + screen + ".png");
		file.getParentFile().mkdirs();

		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		return file;
	}
}
