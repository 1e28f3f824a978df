/*
 * Main game activity. A static block loads the platform proxy and the native "game" library.
 * onCreate either finishes early (local notification launch, a relaunch over the Ralnevan UI, no
 * OpenGL ES 2.0) or builds a FrameLayout root with a splash screen and posts the game boot.
 * Lifecycle callbacks fan out to PlatformProxy, PlatformTrackingReceiver, cookie sync,
 * DotBootController and CProxyManager, which is started in onStart, lingering-stopped in onStop
 * and shut down in onDestroy. The web page is reached through javascript: URLs. Methods called
 * from the web side report back through PlatformProxyUtil.callCallbackWebView with the caller's
 * callback id, and the static appController and gameViewController expose the current instance.
 */
package jp.obtarel.dot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.GameSplashScreen;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.Locale;

import jp.obtarel.cproxy.CProxyManager;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformTrackingReceiver;

import org.cocos2dx.lib.Cocos2dxHelper;

@SuppressLint("SetJavaScriptEnabled")
public class Dot extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener {

  /**
   * Pairs a view rectangle with a scale factor.
   */
  public static class AutofitFrame {
      public WGFViewRect viewRect = new WGFViewRect();
      public float viewScale;
  }

  private static final String TAG = "Dot";
  public static final int TITLE_VIEW_TIME = 3000;

public static final boolean INTERNAL_BUILD = false;
/**
 * Marks results coming from BootModeSelector in onActivityResult.
 */
private static final int BOOT_MODE_SELECTOR_REQUEST_CODE = 8007;

/**
 * Points at the most recently created instance; the boot runnable posted in onCreate reads it
 * through getAppController.
 */
private static Dot appController;

  //	Loading library when it is started.
  static {
    PlatformProxy.loadLibrary();
    System.loadLibrary("game");
  }

  private static final String SHOWING_SETTINGS_KEY = "Showing settings";

  /**
   * Static and null until assigned elsewhere, so every use checks for null; onDestroy destroys it
   * and clears it.
   */
  public static GameViewController gameViewController = null;

  public ViewGroup rootView = null;
  public GameSplashScreen gameSplash = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, "onCreate called");
    // Reset flag
    PlatformProxyUtil.loginSuccess = false;
    PlatformProxyUtil.Logined = false;
    // Reset callback id
    PlatformProxyUtil.LoginCallbackId = 0;

    super.onCreate(savedInstanceState);

    // Assigned before the boot runnable is posted, so getAppController already returns this
    // instance when that runnable runs.
    appController = this;

    // initialize crittercism
    Bundle config = MetaDataUtils.getAppMetaData(this);
    // The crash reporter's app id comes from the app's metadata bundle.
    String crittercismAppId = config.getString("crittercismAppID");
    DotCrittercism.enable(getApplicationContext(), crittercismAppId);
    DotCrittercism.enterFunction();

    // Window features must be requested before setContentView, which is called further down.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Reset platform tracking receiver.
    PlatformTrackingReceiver.onCreate(this);
    
    // Each of the first three branches calls finish and skips the boot, so rootView and gameSplash
    // stay null for that instance.
    if (LocalNotificationReceiver.fromOnCreate(this)) {
      // Handle local notification.
      DotCrittercism.Log.i(TAG, "Finish LocalNotificationReceiver.fromOnCreate");
      finish();
    } else if(getPackageName().contains("com.ralnevan.ww") && !isTaskRoot()) {
      // Don't process a notification if we're in Ralnevan UI.
      DotCrittercism.Log.i(TAG, "Received remote notification on Ralnevan UI");
      finish();
    } else if (!detectOpenGLES20()) {
        DotCrittercism.Log.i("activity",
                "don't support gles2.0");
        finish();
    } else {
      //  Boot game
      AppConfig.init(this);
      ScreenUtils.init(this);

      // The CookieSyncManager instance must exist before onResume, onPause and onStop call
      // getInstance on it.
      CookieSyncManager.createInstance(this);
      CookieManager.getInstance().setAcceptCookie(true);
      // Clear expired cookies before app start.
      CookieManager.getInstance().removeExpiredCookie();

      PlatformBridge.context = getApplicationContext();
      PersistentCookie.context = getApplicationContext();

      rootView = new FrameLayout(this);
      setContentView(rootView);

      // The splash is sized with the same autofit frame that the game layout uses.
      gameSplash =
          new GameSplashScreen(this,
              DotBootController.createAutofitLayoutParams(DotBootController.getAutofitFrame()));
      gameSplash.loadBackground("game_splash.png");
      gameSplash.showProgressView();

      // showGameSplash hides the GL view and adds the splash view to rootView.
      showGameSplash();

      // Posting defers the boot until onCreate has returned. The boot mode is fixed here; the boot
      // mode selector is only reached through onActivityResult.
      handler.post(new Runnable() {

        @Override
        public void run() {
          AppConfig.setBootMode("production_dot_aws");
          DotBootController.bootGame(Dot.getAppController());
        }
      });
      // Setup platform proxy
      if (!started) {
        // started remains false if the listener cannot be set, and the launch intent is then not
        // handled here.
        if(PlatformProxy.setRemoteNotificationListener()) {
          handleIntent(getIntent());
          started = true;
        }
      }

      // Receives the saved state so that a session stored by onSaveInstanceState can be restored.
      FacebookBridge.initFacebookBridge(this, savedInstanceState);

      DotCrittercism.exitFunction();
    }
  }

  private void showBootModeSelector() {
    DotCrittercism.enterFunction();
    // The result arrives in onActivityResult under BOOT_MODE_SELECTOR_REQUEST_CODE.
    Intent selector = new Intent(this, BootModeSelector.class);
    startActivityForResult(selector, BOOT_MODE_SELECTOR_REQUEST_CODE);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    FacebookBridge.saveSession(outState);
  }

  /**
   * Created with the activity on the main thread, so posted runnables run on the UI thread.
   */
  private final Handler handler = new Handler();
  private boolean started = false;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // PlatformProxy gets the first chance at every result. If it consumes one, super is skipped,
    // but the boot mode handling and the Facebook forwarding below still run.
    if (!PlatformProxy.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
    DotCrittercism.enterFunction();

    switch(requestCode) {
      case BOOT_MODE_SELECTOR_REQUEST_CODE:
        // Any result other than RESULT_OK reopens the selector.
        if(resultCode != RESULT_OK) {
          showBootModeSelector();
          return;
        }

        int choosedBootMode = -1;
        if (data != null) {
          choosedBootMode = data.getIntExtra("bootMode", -1);
        }

        int bootModesId = getResources().getIdentifier("bootModes", "array", getPackageName());
        String[] bootModeArray = getResources().getStringArray(bootModesId);
        // Accepts indices from 0 to length-1. With three modes, 0, 1 and 2 boot the game, while -1
        // (missing extra) or 3 fall through and reopen the selector.
        if (!(choosedBootMode < 0 || bootModeArray.length <= choosedBootMode)) {
          AppConfig.setBootMode(bootModeArray[choosedBootMode]);
          DotBootController.bootGame(this);
          // break goes on to the Facebook forwarding, while the returns in the invalid cases skip
          // it.
          break;
        }

        // Invalid boot mode.
        showBootModeSelector();
        return;
    }

    if (FacebookBridge.getmSession() != null) {
      FacebookBridge.getmSession().onActivityResult(this, requestCode, resultCode, data);
    }

  }

  @Override
  protected void onPause() {

    DotCrittercism.Log.i(TAG, "onPause called");
    // Writes in-memory cookies to storage before the app may be killed in the background.
    CookieSyncManager.getInstance().sync();

    PlatformProxy.pause(this);
    PlatformTrackingReceiver.onPause(this);
    DotLoginSession.cancel();

    // The progress view is hidden here and shown again in onResume.
    if (gameSplash != null) {
      gameSplash.hideProgressView();
    }

    // Cookies are saved only once the game view exists.
    if (gameViewController != null) {
      PersistentCookie.saveCookies();
    }

    // notify kickmotor that the application is in the background.
    safeInvokeJS("if (typeof kickmotor !== 'undefined') { if(kickmotor.nativefn.androidApplicationBackground) kickmotor.nativefn.androidApplicationBackground(); }");

    DotBootController.onPause();

    // The unlock receiver that onResume registered on a locked screen waits no longer; onResume
    // registers it again.
    try {
      unregisterReceiver(receiver);
    } catch (IllegalArgumentException e) {
      // not registered
    }

    super.onPause();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The new intent goes to the local notification handler first and then through handleIntent,
    // which also makes it the activity's current intent.
    LocalNotificationReceiver.fromOnNewIntent(this, intent);
    handleIntent(intent);
  }

  @Override
  protected void onResume() {
    DotCrittercism.Log.i(TAG, "onResume called");
    super.onResume();

    CookieSyncManager.getInstance().startSync();

    PlatformTrackingReceiver.onResume(this);
    PlatformProxy.resume(this);

    // The balance button is refreshed only when the platform is initialized and the game view
    // exists.
    if (PlatformProxy.isInitialized()) {
      if (gameViewController != null) {
        gameViewController.updateBalanceButton();
      }
    }

    if (gameSplash != null) {
      gameSplash.showProgressView();
    }

    // notify kickmotor that the application is in the foreground.
    safeInvokeJS("if (typeof kickmotor !== 'undefined') { if(kickmotor.nativefn.androidApplicationForeground) kickmotor.nativefn.androidApplicationForeground(); else $.nativefn.onApplicationForeground(); }");
    
    // delay resume cocos2dx if screen is still locked
    KeyguardManager keyguard = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
    // While the lock screen is up, cocos2dx resumes only when ACTION_USER_PRESENT arrives. The
    // registration is undone by UnLockReceiver itself or by onPause.
    if(keyguard.inKeyguardRestrictedInputMode()) {
        DotCrittercism.Log.i(TAG, "Screen locked.");
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(receiver, intentFilter);
    }
    else {
        // resume
        DotBootController.resumeCocos2dx();
    }

    DotBootController.onResume();

    PlatformProxy.facebookPublishInstallAsync(getApplicationContext(), AppConfig.getFacebookAppId());
    if (FacebookBridge.getmSession() != null) {
      FacebookBridge.getmSession().addCallback(FacebookBridge.sessionStatusCallback);
    }
  }

  @Override
  public void onStart() {
    DotCrittercism.Log.i(TAG, "onStart called");
    super.onStart();
    // Has no effect unless CProxyManager was initialized. If a lingering stop from onStop is still
    // pending, this cancels it instead of starting again.
    CProxyManager.start();
    PlatformProxyUtil.excutePlatformLogin(this);
  }

  @Override
  public void onStop() {
    DotCrittercism.Log.i(TAG, "onStop called");
    CookieSyncManager.getInstance().stopSync();

    PlatformProxy.stop(this);
    PlatformTrackingReceiver.onStop(this);
    // Lets the local proxy finish in-flight requests for up to a grace period after the activity
    // is hidden.
    CProxyManager.lingerStop();
    super.onStop();
  }

  @Override
  public void onRestart() {
    DotCrittercism.Log.i(TAG, "onRestart called");
    super.onRestart();
    PlatformTrackingReceiver.onRestart(this);
    PlatformProxy.restart(this);
  }

  @Override
  protected void onDestroy() {
    DotCrittercism.enterFunction();

    PlatformProxyUtil.loginSuccess = false;

    // The static controller is destroyed and cleared so that no later instance sees a stale one.
    if (gameViewController != null) {
      gameViewController.destroy();
      gameViewController = null;
    }

    DotBootController.onDestroy();

    PlatformProxy.destroy(this);
    PlatformTrackingReceiver.onDestroy(this);
    // Skipped inside CProxyManager while a lingering stop is still waiting.
    CProxyManager.shutdown();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    DotCrittercism.enterFunction();

    // On the game page the back key goes to the page's onBackKey handler, on other pages it walks
    // WebView history, and otherwise nothing happens; super is never called, so back never
    // finishes the activity.
    if (gameViewController != null && gameViewController.getWebView() != null) {
      if (doesWebViewShowGamePage()) {
        safeInvokeJS("if ($ && $.nativefn && $.nativefn.onBackKey) { $.nativefn.onBackKey(); }");
      } else if (gameViewController.getWebView().canGoBack()){
        gameViewController.getWebView().goBack();
      }
    }
  }

  @Override
  public void showDialog(String pTitle, String pMessage) {
    DotCrittercism.Log.w(TAG, "Not supported: showDialog " + pTitle + " " + pMessage);
  }

  @Override
  public void showEditTextDialog(String pTitle, String pMessage, int pInputMode, int pInputFlag,
      int pReturnType, int pMaxLength) {
    DotCrittercism.Log.w(TAG, "Not supported: showEditTextDialog");
  }

  private static native void showGL(boolean isShowGL);

  /**
   * One-shot receiver: on the first ACTION_USER_PRESENT it unregisters itself and resumes
   * cocos2dx.
   */
  private class UnLockReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
          // unregister receiver
          try{
              unregisterReceiver(receiver);
          }
          catch (Exception e) {
              // do nothing
          }

          // resume cocos2dx
          DotBootController.resumeCocos2dx();
      }

  }
  /**
   * A single instance is kept so that onPause and onReceive unregister the same object that
   * onResume registered.
   */
  private UnLockReceiver receiver = new UnLockReceiver();

  @Override
  public void runOnGLThread(Runnable pRunnable) {
      DotBootController.runOnGLThread(pRunnable);
  }

  /**
   * Both branches send the task to the background with moveTaskToBack instead of finishing the
   * activity. The dialog strings are looked up by resource name, and the "no" button just closes
   * the dialog.
   */
  public void exitApplication(boolean doConfirm) {
    DotCrittercism.enterFunction();
    if (doConfirm) {
      String exit_app_title =
          getResources().getString(
              getResources().getIdentifier("exit_app_title", "string", getPackageName()));
      String yes_button =
          getResources().getString(
              getResources().getIdentifier("yes_button", "string", getPackageName()));
      String no_button =
          getResources().getString(
              getResources().getIdentifier("no_button", "string", getPackageName()));
      String exit_app_message =
          getResources().getString(
              getResources().getIdentifier("exit_app_message", "string", getPackageName()));
      new AlertDialog.Builder(this)
      .setTitle(exit_app_title)
      .setMessage(exit_app_message)
      .setCancelable(false)
      .setPositiveButton(yes_button, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          Dot.this.moveTaskToBack(true);
        }
      })
      .setNegativeButton(no_button, null)
      .show();
    } else {
      Dot.this.moveTaskToBack(true);
    }
  }

  private boolean doesWebViewShowGamePage() {
    DotCrittercism.enterFunction();

    String url = gameViewController.getWebView().getUrl();

    // A page counts as the game page when its URL starts with the game server base URL; a null URL
    // counts as not on it.
    return (url != null ? url.startsWith(AppConfig.makeGameServerURL("")) : false);
  }

  private void safeInvokeJS(String js) {
    if (gameViewController != null && gameViewController.getWebView() != null) {
      // Does nothing until the controller and its WebView exist, so calls made before the game
      // loads are dropped.
      gameViewController.getWebView().loadUrl("javascript:" + js);
    }
  }
  private boolean detectOpenGLES20() {
      DotCrittercism.enterFunction();
      ActivityManager am =
              (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
      ConfigurationInfo info = am.getDeviceConfigurationInfo();
      // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
      // lower 16, so 0x20000 is 2.0; for example, a device reporting 0x30000 (3.0) passes.
      return info.reqGlEsVersion >= 0x20000;
  }

  public void openExternalURL(String requestURL){
    DotCrittercism.enterFunction();
    Intent i = new Intent(
            Intent.ACTION_VIEW, Uri.parse(requestURL));
    try {
      startActivity(i);
    } catch (ActivityNotFoundException e) {
      DotCrittercism.Log.w(TAG, "No app opens " + requestURL);
    }
  }

  public void canOpenExternalURL(String requestURL, int callbackId) {
    DotCrittercism.enterFunction();
    boolean canOpen = false;

    try {
      PackageManager pm = getPackageManager();
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestURL));
      // resolveActivity returns null when no installed app handles the URL. Any exception also
      // leaves canOpen false, so the callback always fires.
      ComponentName cn = intent.resolveActivity(pm);
      canOpen = (cn != null);
    } catch (Exception e) {
      DotCrittercism.Log.d(TAG, e.toString());
    }
    PlatformProxyUtil.callCallbackWebView((canOpen ? "{canOpen:true}" : "{canOpen:false}"),
            callbackId);
  }

  public void checkInstalled(String packageName1, String packageName2, int callbackId) {
    DotCrittercism.enterFunction();

    boolean packageName1Installed = checkInstalledOne(packageName1);
    boolean packageName2Installed = checkInstalledOne(packageName2);

    // For example, "a.b" installed and "c.d" missing gives {"a.b":true, "c.d":false}. Locale.US
    // keeps the formatting independent of the device locale.
    String args = String.format(Locale.US, "{\"%s\":%b, \"%s\":%b}",
                    packageName1, packageName1Installed, packageName2,packageName2Installed);

    PlatformProxyUtil.callCallbackWebView(args, callbackId);
  }

  private boolean checkInstalledOne(String packageName) {
    DotCrittercism.enterFunction();
    boolean retval = false;

    // A null or empty name returns false without querying the package manager.
    if(packageName == null || packageName.isEmpty()) {
      return false;
    }

    try {
      getPackageManager().getApplicationInfo(packageName, 0);
      retval = true;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return retval;
  }

  public void intentShare(String text, String packageName) {
    DotCrittercism.enterFunction();

    Intent intent = new Intent(Intent.ACTION_SEND);
    // With a package name, the share is limited to that app; without one, any app accepting
    // text/plain is offered. The chooser is shown in both cases.
    if (packageName != null && !packageName.isEmpty()) {
      intent.setPackage(packageName);
    }
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, text);
    startActivity(Intent.createChooser(intent, "Share with"));      
  }

  private void handleIntent(Intent intent) {

    if(intent != null) {
      // Makes getIntent return this intent from now on.
      setIntent(intent);

      Bundle extras = intent.getExtras();

      if (extras == null) {
          Log.i(TAG, "Intent extras is empty");
      }
      else {

          // Example of extra
          String message = extras.getString("message");
          Log.i(TAG, "message" + message);
          // End of example

      }
    }

  }

  public static Dot getAppController() {
    return appController;
  }

  public GameViewController getGameViewController() {
    return gameViewController;
  }

  public void showGLBrodge(boolean flag) {
    // Public wrapper around the private native showGL.
    Dot.showGL(flag);
  }
  /**
   * Requires rootView and gameSplash, which exist only after onCreate took the boot branch. GL
   * rendering is turned off while the splash is shown.
   */
  public void showGameSplash() {
    showGLBrodge(false);
    rootView.addView(gameSplash.getView());
  }

  /**
   * The reverse of showGameSplash: the splash view is removed and its background unloaded, the
   * animation interval is reset, and GL rendering is turned on last.
   */
  public void hideAndUnloadGameSplash() {
    rootView.removeView(gameSplash.getView());
    gameSplash.unloadBackground();
    DotBootController.setAnimationInterval();
    showGLBrodge(true);
  }
}

/* vim: set ts=4 sts=4 sw=4 et: */
