package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * Stand-in for the cocos2d-x engine's GL view (org.cocos2dx.lib.Cocos2dxGLSurfaceView): an
 * OpenGL ES 2.0 GLSurfaceView drawn by a Cocos2dxRenderer, pausing and resuming it with the view.
 * The engine's touch handling (forwarded to native code) is not stood in for: touches are taken
 * and dropped.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    protected Cocos2dxRenderer mCocos2dxRenderer;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setFocusableInTouchMode(true);
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        mCocos2dxRenderer = renderer;
        setRenderer(renderer);
        renderer.handleOnResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCocos2dxRenderer != null) {
            mCocos2dxRenderer.handleOnResume();
        }
    }

    @Override
    public void onPause() {
        if (mCocos2dxRenderer != null) {
            mCocos2dxRenderer.handleOnPause();
        }
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
