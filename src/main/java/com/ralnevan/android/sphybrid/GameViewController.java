/*
 * Builds the game screen as a frame layout holding a web view, a hidden top-right community button
 * and a centered progress box, in that child order. Later children draw on top. Everything is
 * positioned once the frame's posted runnable runs layoutWidgets with the autofit rectangle. A
 * touch-swallowing mask is created up front but only attached by addMaskView. The balance button
 * is fetched from the platform asynchronously on first show and reused afterwards. destroy tears
 * down the web view and sets it to null.
 */
package com.ralnevan.android.sphybrid;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;

import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import java.io.IOException;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.NetworkUtil;
import jp.obtarel.platform.PlatformBalanceButton;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

/**
 * Manages the game web view together with its progress view, mask view
 * and the Ralnevan buttons.
 */
public class GameViewController {

	public static enum CornerType {
		TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
	};

	private static String TAG = "DashboardViewController";
	private Dot activity;
	private WGFAbsoluteLayout frameView;
	private WGFAbsoluteLayout progressView;
	private ProgressBar progressBar;
	private WGFWebView webView;
	private WGFWebViewClient webViewClient;
	private WGFAbsoluteLayout maskView;
	private WGFImageButton ralnevanButtonTopRight;
	private PlatformBalanceButton balanceButton;
	private int iconSize;

	public GameViewController(Dot activity, final Dot.AutofitFrame autofit) {
		this.activity = activity;

		this.frameView = new WGFAbsoluteLayout(activity);

		// Setup the webview
		this.webView = new WGFWebView(activity);
		webView.setWebChromeClient(new WebChromeClient());

		webViewClient = new WGFWebViewClient(activity);
		webView.setWebViewClient(webViewClient);
		frameView.addView(webView);

		// Setup ralnevan buttons
		setupRalnevanButtons(activity, frameView);

		// Setup progress view
		this.progressView = new WGFAbsoluteLayout(activity);
		frameView.addView(progressView);

		this.progressBar = new ProgressBar(activity, null,
				android.R.attr.progressBarStyleLarge);
		progressView.addView(progressBar);

		GradientDrawable background = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						0x66000000, 0x66000000 });
		background.setCornerRadius(4);
		progressView.setBackgroundDrawable(background);

		// Layout is deferred to the UI thread's queue; when the constructor runs on that thread,
		// maskView, assigned below, exists by the time layoutWidgets uses it.
		this.frameView.post(new Runnable() {
			@Override
			public void run() {
				layoutWidgets(autofit);
			}
		});

		// Setup the mask view
		this.maskView = new WGFAbsoluteLayout(activity);
		maskView.setBackgroundColor(0x99000000);
		// Returning true consumes every touch, so nothing under the mask reacts while it is
		// attached.
		maskView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	protected WGFWebViewClient createWebViewClient() {
		return new WGFWebViewClient(activity);
	}

	protected void setupRalnevanButtons(Context context,
			WGFAbsoluteLayout frameLayout) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// The icon is 11.875% of the shorter screen side. A 720-pixel side gives 85, which picks
		// the 128 folder; a 1080-pixel side gives 128, which still picks the 128 folder because
		// the test is strictly greater.
		if (screenWidth > screenHeight) {
			iconSize = (int) (screenHeight * 0.11875);
		} else {
			iconSize = (int) (screenWidth * 0.11875);
		}

		String buttonDir = "CommunityBtn-64-LowRez/";

		if (iconSize > 64) {
			buttonDir = "CommunityBtn-128-MedRez/";
		}

		if (iconSize > 128) {
			buttonDir = "CommunityBtn-192-HiRez/";
		}

		this.ralnevanButtonTopRight = new WGFImageButton(context);
		try {
			ralnevanButtonTopRight.loadImage(buttonDir + "top-right.png",
					WGFImageButton.State.Normal);
			ralnevanButtonTopRight.loadImage(buttonDir + "top-right-down.png",
					WGFImageButton.State.Pressed);
		} catch (WGFImageButton.UnsupportedStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ralnevanButtonTopRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCommunityUI();
			}
		});
		frameLayout.addView(ralnevanButtonTopRight);

		// Hidden until showRalnevanButton(TOP_RIGHT) is called.
		hideRalnevanButton();
	}

	public void layoutWidgets(Dot.AutofitFrame autofit) {
		int x = autofit.viewRect.left;
		int y = autofit.viewRect.top;
		int width = autofit.viewRect.width;
		int height = autofit.viewRect.height;

		this.frameView.setLayoutFrame(x, y, width, height);
		// The mask gets the same rectangle as the frame, so when attached it covers the whole game
		// area.
		this.maskView.setLayoutFrame(x, y, width, height);

		if (webView != null) {
			webView.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(x, y,
					width, height));
		}

		int progressViewSize = 60;
		// For a 480×320 rect at the origin, the 60-pixel box sits at (210, 130) and the bar, inset
		// by 4, is 52×52.
		int progressViewX = x + (width - progressViewSize) / 2;
		int progressViewY = y + (height - progressViewSize) / 2;
		this.progressView.setLayoutFrame(progressViewX, progressViewY,
				progressViewSize, progressViewSize);
		int progressBarMargin = 4;
		this.progressBar.setLayoutParams(new WGFAbsoluteLayout.LayoutParams(
				progressBarMargin, progressBarMargin, progressViewSize
						- (progressBarMargin * 2), progressViewSize
						- (progressBarMargin * 2)));

		// Square button in the top-right corner of the view.
		ralnevanButtonTopRight.setLayoutParams(new WGFViewRect(x + width
				- iconSize, y, iconSize, iconSize).getLayoutParams());
	}

	public WGFWebView getWebView() {
		return webView;
	}

	public void showProgressView() {
		progressBar.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.VISIBLE);
	}

	public void hideProgressView() {
		progressBar.setVisibility(View.INVISIBLE);
		progressView.setVisibility(View.INVISIBLE);
	}

	public void loadURL(String url) {
		webView.loadUrl(url);
	}

	public WGFWebViewClient getWebViewClient() {
		return webViewClient;
	}

	public WGFAbsoluteLayout getFrameView() {
		return frameView;
	}

	public void showBalanceButton(final WGFViewRect viewRect) {
		// Converts the caller's rect in place before it is used for layout.
		viewRect.convertDOTtoScreenSize();

		// On the first call, the button exists only after the platform's success callback; until
		// then balanceButton stays null.
		if (balanceButton == null) {
			PlatformProxy.getBalanceButton(activity, viewRect,
					new PlatformSuccessCallback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onSuccess(PlatformBalanceButton button) {
							// Stored and added on success; on error nothing is kept, so the next
							// call requests the button again.
							balanceButton = button;
							balanceButton.setLayoutParams(viewRect
									.getLayoutParams());
							frameView.addView(balanceButton.Button);
						}

						@Override
						public void onError(PlatformError platformError) {
						}
					});
		} else {
			balanceButton.setVisibility(View.VISIBLE);
			balanceButton.setLayoutParams(viewRect.getLayoutParams());
		}
	}

	public void hideBalanceButton() {
		if (balanceButton != null) {
			balanceButton.setVisibility(View.INVISIBLE);
		}
	}

	public void updateBalanceButton() {
		// Skips the update when there is no network or no button yet.
		if (balanceButton != null
				&& NetworkUtil.isNetworkConnectedOrConnecting(activity)) {
			balanceButton.update();
		}
	}

	public void showRalnevanButton(CornerType type) {
		// Only TOP_RIGHT has a button; the other corners do nothing.
		switch (type) {
		case TOP_RIGHT:
			if (ralnevanButtonTopRight != null) {
				ralnevanButtonTopRight.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	public void hideRalnevanButton() {
		if (ralnevanButtonTopRight != null) {
			ralnevanButtonTopRight.setVisibility(View.INVISIBLE);
		}
	}

	public void addMaskView() {
		// The index check makes repeated calls harmless; adding a view that already has a parent
		// would throw IllegalStateException.
		if (frameView.indexOfChild(maskView) == -1) {
			frameView.addView(maskView);
		}
	}

	public void removeMaskView() {
		if (frameView.indexOfChild(maskView) != -1) {
			frameView.removeView(maskView);
		}
	}

	public void openCommunityUI() {
		PlatformProxy.showCommunity(activity, new PlatformSuccessCallback() {
			@Override
			public void onSuccess() {
				Log.v(TAG, "Success");
			}

			@Override
			public void onDismiss() {
				Log.v(TAG, "Dismissed");
			}

			@Override
			public void onError(PlatformError error) {
				Log.v(TAG, "Community UI error: " + error.getDescription());
			}
		});
	}

	public void destroy() {
		try {
			// Loading is stopped and the clients are detached before destroy; any exception is
			// logged, and webView may then stay non-null.
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			frameView.removeView(webView);
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		} catch (Exception e) {
			Log.e("GameViewController",
					"failed in setting progress: " + e.getMessage());
		}
	}

}
