/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, using XML attributes read once in
 * the constructor into final fields. A bit mask picks the driving axis: bit 1 makes width
 * dominant, bit 2 height, and both fit the image inside both bounds. onMeasure takes the spec
 * sizes minus padding as bounds, may shrink them to a ratio of a named ancestor's size, then
 * passes EXACTLY specs to ImageView.onMeasure. With no drawable, no dominant axis or a nonpositive
 * intrinsic size it measures with the incoming specs unchanged.
 */
package com.renvinor.jaelani;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean widthDominant;
	private final boolean heightDominant;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context,
			AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		int dominance;
		
		// Parse attributes
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		dominance = a.getInt(R.styleable.AspectRatioImageView_dominantAxes, 0);
		// Example: dominance 3 sets both flags; the default 0 sets neither, so onMeasure falls
		// through to ImageView's own measuring.
		widthDominant = ((dominance & 1) == 1) ? true : false;
		heightDominant = ((dominance & 2) == 2) ? true : false;
		
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1.0, and when both are 1.0 onMeasure skips the ancestor lookup
		// even if parentId is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
	
		// Every value has already been copied into fields, since a recycled TypedArray must not be
		// read again.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Determine spec type
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		// Determine spec size
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Determine inset space due to padding
		final int widthInset = getPaddingLeft() + getPaddingRight();
		final int heightInset = getPaddingTop() + getPaddingBottom();
		
		// Max bounds
		double maxWidth = widthSize - widthInset;
		// Bounds exclude padding because the computed content size gets the padding added back
		// when the exact specs are built.
		double maxHeight = heightSize - heightInset;
		
		if (parentId != View.NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			// Walk up the view hierarchy
			// The window root's parent is not a View, so the walk ends there.
			View v = getParent() instanceof View ? (View) getParent() : null;
			while (null != v) {
				// Find the parent by ID
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();

					if (lp != null) {
						// A fixed layout width on the ancestor wins; for MATCH_PARENT or
						// WRAP_CONTENT (negative values) its measured width is used instead.
						// Example: measured 1000, widthRatio 0.5, padding 20 gives w = 480.
						double w = (
								lp.width > 0 ?
								lp.width :
								v.getMeasuredWidth())
								* widthRatio - widthInset;

						double h = (
								lp.height > 0 ?
								lp.height :
								v.getMeasuredHeight())
								* heightRatio - heightInset;

						// The ancestor can only narrow a bound: a smaller positive value replaces
						// it, while a larger, zero or negative one is ignored.
						if (w > 0 && maxWidth > w) {
							maxWidth = w;
						}
						if (h > 0 && maxHeight > h) {
							maxHeight = h;
						}
					}
					// The walk stops at the first ancestor with the matching ID; if none matches
					// it reaches the root and both bounds stay as they were.
					break;
				}
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
		}

		// Image drawable
		Drawable d = getDrawable();
		
		if (null != d) {
			if (widthDominant && heightDominant) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double scale, widthScale, heightScale;
					double width, height;

					widthScale = Math.abs(maxWidth / intrinsicWidth);
					heightScale = Math.abs(maxHeight / intrinsicHeight);
					// The smaller scale keeps the aspect ratio while fitting both bounds. Example:
					// bounds 400x300, intrinsic 200x100 give scales 2 and 3, so scale 2 and a
					// 400x200 image.
					scale = Math.min(widthScale, heightScale);
					width = intrinsicWidth * scale;
					height = intrinsicHeight * scale;
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back to the content size.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (width + 0.5) + widthInset, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (height + 0.5) + heightInset, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			}
			if (widthDominant) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Height follows from the width bound times the intrinsic height/width ratio,
					// while the width spec passes through unchanged. Example: maxWidth 300,
					// intrinsic 600x400 gives height 200.
					double height = maxWidth *
							d.getIntrinsicHeight() /
							intrinsicWidth;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) (height + 0.5) + heightInset, MeasureSpec.EXACTLY
									));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			}
			if (heightDominant) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Mirror of the width case: width follows from the height bound, and the
					// height spec passes through.
					double width = maxHeight *
							d.getIntrinsicWidth() /
							intrinsicHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (width + 0.5) + widthInset, MeasureSpec.EXACTLY
									),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
