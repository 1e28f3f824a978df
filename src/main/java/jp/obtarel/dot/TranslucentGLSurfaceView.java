package jp.obtarel.dot;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The cocos2dx GL layer drawn with an alpha channel on top of the game page, so the page shows
 * wherever the layer is transparent. Touches reach the layer only while the page has enabled them
 * (setIsEnableTouchEvent); otherwise they pass on to the page.
 */
public class TranslucentGLSurfaceView extends Cocos2dxGLSurfaceView {

	private boolean isEnableTouchEvent = false;

	public TranslucentGLSurfaceView(Context context) {
		super(context);
		// Eight bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil.
		// The alpha bits plus the TRANSLUCENT holder format let the page show through.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Keeps the GL surface above the window, so it draws over the page rather than under it.
		setZOrderOnTop(true);
	}

	public void setIsEnableTouchEvent(boolean isEnable) {
		isEnableTouchEvent = isEnable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While touch is disabled, super is not called and false leaves the event unhandled, so
		// the views below get it.
		return isEnableTouchEvent && super.onTouchEvent(event);
	}
}
