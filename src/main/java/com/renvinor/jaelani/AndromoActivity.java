package com.renvinor.jaelani;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. onCreate sets the screen's content view and makes the layout's toolbar the
 * action bar, with an Up arrow when the parent activity can be reached. Up starts the first class
 * that getParentClassNamesArray names and that exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Tells the screens whether their parent activity can be reached.
	 */
	public static class ParentResolver {
		/**
		 * True when one of the activity's parent class names is a class of this program. The
		 * navigation style ("material") is the only one there is, so it does not change the answer.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			return activity.getParentClass() != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The screens look their views up right after super.onCreate, so the content is set here.
		setContentView();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = getParentClass();

			if (parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first class named by getParentClassNamesArray that exists, or null.
	 */
	private Class<?> getParentClass() {
		for (String name : getParentClassNamesArray()) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// Names a class this program does not have; try the next one.
			}
		}

		return null;
	}

	/**
	 * Ends the screen's onCreateOptionsMenu, after the screen has inflated its items with the
	 * inflater. The base adds no items of its own; every screen passes false for the flag.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Hook for a banner that the ad service asks to load late. Its stand-in (AdManager) never
	 * asks, so nothing here calls it.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Hook for a swatch colour taken from a toolbar image and the text colour that goes with it;
	 * -1 is no colour. The toolbar here has no image, so nothing calls it and the screens keep the
	 * theme's colours.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the parent activity, tried in order. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
