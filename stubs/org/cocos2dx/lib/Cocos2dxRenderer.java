package org.cocos2dx.lib;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the cocos2d-x engine's renderer (org.cocos2dx.lib.Cocos2dxRenderer, in the game's
 * variant with a web-view timer). It draws no scene: each frame is cleared to transparent. The
 * web-view timer calls the registered OnTimerCallback every setWebViewInterval milliseconds while
 * the renderer runs (from Cocos2dxGLSurfaceView.setCocos2dxRenderer or onResume until onPause);
 * in the stand-in it runs on the main looper rather than the GL thread.
 */
public class Cocos2dxRenderer implements GLSurfaceView.Renderer {

    public interface OnTimerCallback {
        void onTimeOut();
    }

    private static long sWebViewInterval = 0;
    private static OnTimerCallback sWebViewCallback;
    private static final Handler sTimerHandler = new Handler(Looper.getMainLooper());
    private static final Runnable sWebViewTick = new Runnable() {
        @Override
        public void run() {
            if (sWebViewCallback != null) {
                sWebViewCallback.onTimeOut();
            }
            if (sWebViewInterval > 0) {
                sTimerHandler.postDelayed(this, sWebViewInterval);
            }
        }
    };

    /** The engine variant's constructor flag; the stand-in draws the same either way. */
    public Cocos2dxRenderer(boolean flag) {
    }

    /**
     * Ignored: the engine throttles drawing to this interval, while here frames come at the view's
     * own rate.
     */
    public static void setAnimationInterval(double animationInterval) {
    }

    public static void setWebViewInterval(long milliseconds) {
        sWebViewInterval = milliseconds;
    }

    public static void setWebViewCallback(OnTimerCallback callback) {
        sWebViewCallback = callback;
    }

    void handleOnResume() {
        sTimerHandler.removeCallbacks(sWebViewTick);
        if (sWebViewInterval > 0) {
            sTimerHandler.postDelayed(sWebViewTick, sWebViewInterval);
        }
    }

    void handleOnPause() {
        sTimerHandler.removeCallbacks(sWebViewTick);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
