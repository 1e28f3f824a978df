/*
 * Wraps a native proxy library behind static JNI calls, guarded by two flags: isInitialized and
 * isLingering. initialize hands the app-private documents and cache directories, the web root
 * settings and the asset manager to native code once, and start, lingerStop and shutdown then
 * drive the native side. lingerStop does not stop at once while native code reports requests in
 * progress: it sets isLingering and polls through a Handler, first after 300 s and then every
 * second, until the count reaches zero. While lingering, start cancels the pending stop and
 * shutdown is skipped.
 */
package jp.obtarel.cproxy;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

public class CProxyManager {

  private static final String TAG = "CProxyManager";

  /**
   * Set only after nativeInitialize returns and cleared only by a completed shutdown, so every
   * public call except isRunning is a no-op before initialize.
   */
  private static boolean isInitialized = false;
  /**
   * True from the moment a delayed stop is scheduled until stop runs or start cancels it;
   * LingerStopTask checks it to know whether it still applies.
   */
  private static boolean isLingering = false;
  /**
   * Created during initialize on the calling thread's Looper, so LingerStopTask runs on that
   * thread.
   */
  private static Handler handler;
  private static AssetManager assetManager;

  public static void initialize(Context context, String wwwAbsDir, String wwwBaseURL,
      boolean bindsLocalhost, String remoteBaseURL, String usernamePassword, String apiEndpoint) {
    if (!isInitialized) {
      Log.i(TAG, "initialize");
      String documentsAbsDir = context.getDir("documents", Context.MODE_PRIVATE).getAbsolutePath();
      String cachesAbsDir = context.getCacheDir().getAbsolutePath();
      assetManager = context.getResources().getAssets();
      handler = new Handler();
      nativeInitialize(documentsAbsDir, cachesAbsDir, wwwAbsDir, wwwBaseURL, bindsLocalhost, remoteBaseURL, usernamePassword, apiEndpoint, assetManager);
      isInitialized = true;
    }
  }

  public static void shutdown() {
    if (isInitialized) {
      Log.i(TAG, "shutdown");
      // The native side is left running here, because a delayed stop is still waiting for requests
      // to finish.
      if (isLingering) {
        Log.i(TAG, "Cancel shutdown");
      }
      else {
        nativeShutdown();
        handler = null;
        assetManager = null;
        isInitialized = false;
      }
    }
  }

  public static void start() {
    if (isInitialized) {
      Log.i(TAG, "start");
      // The native side was never stopped, so clearing the flag is enough: the pending
      // LingerStopTask sees it and drops itself instead of calling nativeStart a second time.
      if (isLingering) {
        Log.i(TAG, "Cancel start");
        isLingering = false;
      }
      else {
        nativeStart();
      }
    }
  }

  public static void lingerStop() {
    if (isInitialized) {
      Log.i(TAG, "lingerStop");
      if (isLingering) {
        Log.i(TAG, "LingerStopTask is not completed");
      }
      else if (0 < nativeGetProcessingRequestCount()) {
        Log.i(TAG, "0 < nativeGetProcessingRequestCount()");
        isLingering = true;
        // 300*1000 ms is a 300 s grace period before the first recheck.
        handler.postDelayed(new LingerStopTask(), 300*1000);
      }
      else {
        stop();
      }
    }
  }

  public static boolean isRunning() {
    return nativeIsRunning();
  }

  private static void stop() {
    if (isInitialized) {
      Log.i(TAG, "stop");
      nativeStop();
      // Clearing the flag here ends any linger cycle, so a later lingerStop can schedule a new
      // one.
      isLingering = false;
    }
  }

  private native static void nativeInitialize(String documentsAbsDir, String cachesAbsDir,
      String wwwAbsDir, String wwwBaseURL, boolean bindsLocalhost, String remoteBaseURL, 
      String usernamePassword, String apiEndpoint, AssetManager assetManager);
  private native static void nativeShutdown();
  private native static void nativeStart();
  private native static void nativeStop();
  private native static int nativeGetProcessingRequestCount();
  private native static boolean nativeIsRunning();

  static class LingerStopTask implements Runnable {
    public void run() {
      // start cleared the flag, so this task does not repost itself and the chain ends.
      if (!isLingering) {
        Log.i(TAG, "LingerStopTask is canceled");
      }
      else if (0 < nativeGetProcessingRequestCount()) {
        // Each check posts a fresh task, so polling continues once per second while requests
        // remain.
        handler.postDelayed(new LingerStopTask(), 1*1000);
      }
      else {
        Log.i(TAG, "LingerStopTask is completed");
        stop();
      }
    }
  }
}
