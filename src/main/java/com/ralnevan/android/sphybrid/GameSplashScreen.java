package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralnevan.android.sphybrid.utils.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * The splash shown while the game boots: the "game_splash" layout (looked up by name) with its
 * background image and its progress area, placed with the given layout params.
 */
public class GameSplashScreen {
	private static String TAG = "GameSplashScreen";

	private View view;
	private ImageView background;
	private View progressView;
	private Bitmap backgroundBitmap;

	public GameSplashScreen(Activity activity, ViewGroup.LayoutParams layoutParams) {
		String pkg = activity.getPackageName();
		// Resources are found by name in the app's package, so the layout and both ids must exist
		// under these names. Inflating without a parent drops the root's own layout params, hence
		// the explicit set below.
		view = LayoutInflater.from(activity).inflate(activity.getResources().getIdentifier("game_splash", "layout", pkg), null);
		view.setLayoutParams(layoutParams);
		background = (ImageView) view.findViewById(activity.getResources().getIdentifier("game_splash_background", "id", pkg));
		progressView = view.findViewById(activity.getResources().getIdentifier("game_splash_progress", "id", pkg));
	}

	public View getView() {
		return view;
	}

	/**
	 * Shows the image from the app's assets; an image that cannot be read leaves the background
	 * empty.
	 */
	public void loadBackground(String assetPath) {
		// Recycles the previous asset bitmap before it is replaced.
		unloadBackground();
		try {
			InputStream in = view.getContext().getAssets().open(assetPath);
			try {
				// An undecodable image gives null, which leaves the view empty.
				backgroundBitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			background.setImageBitmap(backgroundBitmap);
		} catch (IOException e) {
			Log.e(TAG, "failed to load splash image " + assetPath + ": " + e.getMessage());
		}
	}

	public void loadBackground(int drawableId) {
		unloadBackground();
		background.setImageResource(drawableId);
	}

	public void unloadBackground() {
		// The view lets go of the bitmap before it is recycled, so it never draws a recycled one.
		// Only asset bitmaps are recycled; resource images are not held here.
		background.setImageDrawable(null);
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
	}

	public void showProgressView() {
		progressView.setVisibility(View.VISIBLE);
	}

	public void hideProgressView() {
		// Invisible keeps the view's space in the layout.
		progressView.setVisibility(View.INVISIBLE);
	}
}
