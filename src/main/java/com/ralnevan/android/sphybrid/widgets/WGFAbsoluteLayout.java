package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * A layout whose children sit at absolute positions: each child's LayoutParams give its left, top,
 * width and height in pixels. The params are FrameLayout params (position kept as margins from the
 * top left), so they also place a view inside any FrameLayout.
 */
public class WGFAbsoluteLayout extends FrameLayout {

	public static class LayoutParams extends FrameLayout.LayoutParams {
		public LayoutParams(int x, int y, int width, int height) {
			// Left and top gravity makes the margins count from the parent's top left corner.
			super(width, height, Gravity.LEFT | Gravity.TOP);
			this.leftMargin = x;
			this.topMargin = y;
		}
	}

	public WGFAbsoluteLayout(Context context) {
		super(context);
	}

	/**
	 * Places this view at x, y with the given size in its parent.
	 */
	public void setLayoutFrame(int x, int y, int width, int height) {
		// Replaces any earlier params; the parent must accept FrameLayout params.
		setLayoutParams(new LayoutParams(x, y, width, height));
	}
}
