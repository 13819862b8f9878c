/*
 * Measures an AspectRatioImageView that holds a 600 by 200 drawable, a 3:1 ratio, under an at-most
 * limit of 300 pixels on both axes. With both axes dominant, the view fits the drawable inside
 * those bounds. A parentId with width and height ratios shrinks the bounds to that share of the
 * named ancestor's size. Where no ancestor has the id, the bounds stay as they were.
 */
package com.renvinor.jaelani;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private AspectRatioImageView measure(AttributeSet attrs, FrameLayout parent) {
		// Created from the attribute set, as an inflated view would be, so each test changes the
		// behaviour only through attributes.
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(600);
		drawable.setIntrinsicHeight(200);
		view.setImageDrawable(drawable);
		if (parent != null) {
			// Added before measuring, so the view has an ancestor chain in which to look for
			// parentId; with a null parent it has none.
			parent.addView(view);
		}
		// Every test uses this same limit, so only the attributes make the measured sizes differ.
		int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
		view.measure(spec, spec);
		return view;
	}

	@Test
	public void bothAxesDominantFitsTheDrawableIntoTheBounds() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.dominantAxes, "width|height").build();
		AspectRatioImageView view = measure(attrs, null);
		// Width is the limiting axis: 600 by 200 shrunk into 300 by 300 gives 300 by 100.
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void ancestorCapShrinksTheBounds() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.dominantAxes, "width|height")
				.addAttribute(R.attr.parentId, "@android:id/list")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.5").build();
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.list);
		// The ancestor is never measured or laid out, so its 400 by 400 layout params and the 0.5
		// ratios must give the 200 by 200 bounds the assertions expect.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView view = measure(attrs, ancestor);
		assertEquals(200, view.getMeasuredWidth());
		// The height is 200 divided by 3, which is 66.67 and comes out as 67.
		assertEquals(67, view.getMeasuredHeight());

		// In a window where no ancestor has the id, the walk stops at the root and the bounds stay
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout content = new FrameLayout(activity);
		activity.setContentView(content);
		AspectRatioImageView uncapped = measure(attrs, content);
		assertEquals(300, uncapped.getMeasuredWidth());
		assertEquals(100, uncapped.getMeasuredHeight());
	}
}
