package org.cocos2dx.lib;

import android.content.Context;

/**
 * Stand-in for the cocos2d-x engine's Java helper (org.cocos2dx.lib.Cocos2dxHelper): holds the
 * engine's paused/ended state. The stand-in has no sound, music or sensors behind it, so
 * reloadEffects has nothing to reload.
 */
public class Cocos2dxHelper {

    public interface Cocos2dxHelperListener {
        public void showDialog(String pTitle, String pMessage);

        public void showEditTextDialog(String pTitle, String pMessage, int pInputMode, int pInputFlag,
                int pReturnType, int pMaxLength);

        public void runOnGLThread(Runnable pRunnable);
    }

    public static boolean sPaused = false;
    public static boolean sEnded = false;

    /**
     * Both arguments are ignored, where the engine's init sets up assets and sound from the
     * context.
     */
    public static void init(Context pContext, Cocos2dxHelperListener pListener) {
        sPaused = false;
        sEnded = false;
    }

    public static void onPause() {
        sPaused = true;
    }

    public static void onResume() {
        sPaused = false;
    }

    public static void reloadEffects() {
    }

    public static void end() {
        sEnded = true;
    }
}
