/*
 * An image button whose normal and pressed images are loaded from asset files. Each loadImage call
 * builds a new state list from both images loaded so far and sets it. The states can therefore be
 * loaded in any order, and a later load replaces the image of that state.
 */
package com.ralnevan.android.sphybrid.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image button whose images per state are loaded from the app's assets.
 */
public class WGFImageButton extends ImageButton {

	public enum State {
		Normal, Pressed
	}

	public static class UnsupportedStateException extends Exception {
		public UnsupportedStateException(State state) {
			super("Unsupported state: " + state);
		}
	}

	private Drawable normalImage;
	private Drawable pressedImage;

	public WGFImageButton(Context context) {
		super(context);
		// With no background only the asset images show, and FIT_XY stretches them to the button's
		// size.
		setBackgroundDrawable(null);
		setScaleType(ImageView.ScaleType.FIT_XY);
	}

	/**
	 * Loads the asset at path as the image of the given state.
	 */
	public void loadImage(String path, State state) throws UnsupportedStateException, IOException {
		// A path that can't be opened throws IOException here, before either image changes.
		InputStream in = getContext().getAssets().open(path);
		Drawable image;
		try {
			image = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(in));
		} finally {
			in.close();
		}

		switch (state) {
		case Normal:
			normalImage = image;
			break;
		case Pressed:
			pressedImage = image;
			break;
		default:
			throw new UnsupportedStateException(state);
		}

		// Pressed must go in first: a StateListDrawable uses the first state that matches, and the
		// empty state set matches every state, so adding it first would hide the pressed image.
		StateListDrawable images = new StateListDrawable();
		if (pressedImage != null) {
			images.addState(new int[] { android.R.attr.state_pressed }, pressedImage);
		}
		if (normalImage != null) {
			images.addState(new int[] {}, normalImage);
		}
		setImageDrawable(images);
	}
}
