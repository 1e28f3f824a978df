package com.ralnevan.android.sphybrid.widgets;

import android.view.ViewGroup;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.DotBootController;

/**
 * A rectangle in pixels (left, top, width, height). The page gives rectangles in the game's design
 * coordinates ("DOT", the 320x480 area); convertDOTtoScreenSize turns them into screen pixels of
 * the fitted game area.
 */
public class WGFViewRect {
	public int left;
	public int top;
	public int width;
	public int height;

	public WGFViewRect() {
	}

	public WGFViewRect(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * Scales by the game area's scale and moves by its offset on the screen.
	 */
	public void convertDOTtoScreenSize() {
		// A second call scales and offsets again. For example, scale 2.0 and offset (0, 40) turn
		// (10, 20, 100, 50) into (20, 80, 200, 100); the casts truncate.
		Dot.AutofitFrame autofit = DotBootController.getAutofitFrame();
		left = autofit.viewRect.left + (int) (left * autofit.viewScale);
		top = autofit.viewRect.top + (int) (top * autofit.viewScale);
		width = (int) (width * autofit.viewScale);
		height = (int) (height * autofit.viewScale);
	}

	public ViewGroup.LayoutParams getLayoutParams() {
		return new WGFAbsoluteLayout.LayoutParams(left, top, width, height);
	}
}
