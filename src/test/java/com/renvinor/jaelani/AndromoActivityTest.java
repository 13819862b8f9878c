/*
 * Checks under Robolectric how an app screen decides whether its toolbar shows the Up arrow and
 * what selecting Home does. Screen is built the way the app's screens are, reading its parent
 * class names from a string array, and ChildScreen changes only that list. The single test shows
 * two outcomes. Screen shows no Up arrow, leaves Home unhandled and starts nothing. ChildScreen
 * passes over a first name that has no class, starts Screen and finishes itself.
 */
package com.renvinor.jaelani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
	/** A screen as the app's screens are built: its parents come from R.array.activity_000_classes. */
	public static class Screen extends AndromoActivity {
		/**
		 * Static, so every Screen and ChildScreen shares this one resolver. isParentReachable
		 * below passes it the running screen and the argument "material" as it stands.
		 */
		private static final AndromoActivity.ParentResolver resolver = new AndromoActivity.ParentResolver();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The test reads this title back from the support action bar as "Audio 485373".
			setToolbarTitle(R.string.Audio485373_activity_title);
		}

		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		protected String getActivityTitleForAnalytics() {
			return "";
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return "Audio";
		}

		@Override
		protected boolean getHandleCustomWindowColor() {
			return false;
		}

		@Override
		public String[] getParentClassNamesArray() {
			// ChildScreen overrides this with a fixed list, so the two screens differ only in the
			// parent names they give.
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected boolean isDetailActivity() {
			return false;
		}

		@Override
		protected boolean isParentReachable() {
			return resolver.isReachable(this, "material");
		}

		@Override
		protected boolean isToolbarEnabled() {
			return true;
		}
	}

	/** A screen whose parent list names a missing class first, then Screen. */
	public static class ChildScreen extends Screen {
		@Override
		public String[] getParentClassNamesArray() {
			// The first name has no class behind it. The test expects it to be skipped and Screen,
			// the second name, to become the Up target.
			return new String[] {"com.renvinor.jaelani.NoSuchActivity", Screen.class.getName()};
		}
	}

	private static boolean showsUp(AndromoActivity activity) {
		// True when DISPLAY_HOME_AS_UP is among the action bar's display options, whatever other
		// flags are set.
		return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void upArrowAndUpGoOnlyToANamedParentThatExists() {
		Screen screen = Robolectric.setupActivity(Screen.class);
		assertEquals("Audio 485373", screen.getSupportActionBar().getTitle().toString());
		assertFalse(showsUp(screen));
		// False means the screen did not handle Home, so no activity was started, as the next line
		// checks.
		assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(null, shadowOf(screen).getNextStartedActivity());

		ChildScreen child = Robolectric.setupActivity(ChildScreen.class);
		assertTrue(showsUp(child));
		// Here Home is handled: Screen is started and the child finishes, as the following lines
		// check.
		assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(Screen.class.getName(), shadowOf(child).getNextStartedActivity().getComponent().getClassName());
		assertTrue(child.isFinishing());
	}
}
