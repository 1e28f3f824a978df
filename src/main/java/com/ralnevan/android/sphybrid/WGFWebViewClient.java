package com.ralnevan.android.sphybrid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.sphybrid.command.CommandExecutor;
import com.ralnevan.android.sphybrid.command.CommandExecutorImpl;
import com.ralnevan.android.sphybrid.command.GetRemoteNotificationsEnabledCommand;
import com.ralnevan.android.sphybrid.command.PurchaseItemCommand;
import com.ralnevan.android.sphybrid.command.SetRemoteNotificationsEnabledCommand;
import com.ralnevan.android.sphybrid.command.ShowBalanceButtonCommand;
import com.ralnevan.android.sphybrid.command.UnsupportedCommandException;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import jp.obtarel.dot.Dot;

/**
 * The "WGFWebViewClient" class is to catch web-event like "onPageStart", and override something if necessary
 */
public class WGFWebViewClient extends WebViewClient
{
  private static String TAG = "WGFWebViewClient";
  
  private boolean didReceiveError = false;
  private WebViewClient decorator;
  private Dot activity;
  private WGFWebView webView;
  
  /**
   * True while a load's timer is pending; cleared by onPageFinished or when the timer fires. While
   * it is set, further onPageStarted calls, e.g. from redirects, start no extra timer.
   */
  boolean timeout = false;
  // Counts the two-minute timers; only the latest may show the error.
  private int timers = 0;
  
  protected CommandExecutor commandExecutor;
 
  public WGFWebViewClient(Dot activity) {
    this.activity = activity;
    this.commandExecutor = new CommandExecutorImpl(activity);
    this.registerCommand(commandExecutor);
    decorator = null;
  }

  protected void registerCommand(CommandExecutor executor) {
    executor.register("/purchase_item", new PurchaseItemCommand());
    executor.register("/show_balance_button", new ShowBalanceButtonCommand());
    executor.register("/get_remote_notifications_enabled", new GetRemoteNotificationsEnabledCommand());
    executor.register("/set_remote_notifications_enabled", new SetRemoteNotificationsEnabledCommand());
  }
  protected Dot getActivity() {
    return this.activity;
  }
  
  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    // notifyError's OK button reloads the start page through this field.
    this.webView = (WGFWebView)view;
    activity.getGameViewController().showProgressView();
    
    if (decorator != null) {
      decorator.onPageStarted(view, url, favicon);
    }
    
    // show the error dialog if loading hasn't finished within two minutes
    if (!timeout) {
      timeout = true;
      final int timer = ++timers;
      Runnable run = new Runnable() {
        @Override
        public void run() {
          if (timeout && timer == timers) {
            notifyError();
            timeout = false;
          }
        }
      };
      // The Handler binds to the looper of the calling thread, so run executes on that thread,
      // where the dialog can be shown.
      Handler handler = new Handler();
      handler.postDelayed(run, 120000);     
    }
    
    
  }
  
  @Override
  public void onReceivedHttpAuthRequest(WebView view,
      HttpAuthHandler handler, String host, String realm) {
    if (decorator != null) {
      decorator.onReceivedHttpAuthRequest(view, handler, host, realm);
    } else {
      super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }
  }
  
  @Override
  public void onPageFinished(WebView view, String url) {
    // This stops the pending timer in effect. When it fires later it finds timeout false or a
    // newer timer number, and does nothing.
    timeout = false;
    activity.getGameViewController().hideProgressView();
    activity.getGameViewController().hideBalanceButton();
    
    // didReceiveError stays set until the dialog's OK is pressed. Any page that finishes meanwhile
    // is kept hidden and gets no JS interfaces.
    if (didReceiveError) {
      webView.setVisibility(View.GONE);
    } else {
      setupElements((WGFWebView)view);
      webView.setVisibility(View.VISIBLE);
      if (decorator != null) {
        decorator.onPageFinished(view, url);
      }
    }
  }
  
  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    // Set before the dialog so that the onPageFinished following the failed load hides the view.
    this.didReceiveError = true;
    notifyError();
  }
  
  private void notifyError() {
    new AlertDialog.Builder(activity).setTitle("We're not able to connect")
      .setMessage("Please check your network settings and try again.")
      .setCancelable(false)
      .setPositiveButton("OK", new DialogInterface.OnClickListener() 
      {
         public void onClick(DialogInterface dialog, int id) { 
           didReceiveError = false;
           webView.loadUrl(AppConfig.getStartPageURL());
         }
      })
      .show();
  }
  
  /**
   * Gives the host application a chance to take over the control when a new url is about to be loaded in the current WebView.
   * @param view WebView The WebView that is initiating the callback.
   * @param url String The url to be loaded.
   * @return boolean Return true to indicate that the host application wishes to abort the loading of the 
   * url, and false to allow the WebView to load the url as usual.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Every URL is consumed here, since the method always returns true. sphybrid URLs run a
    // command, a decorator may claim others, and the rest are loaded explicitly into the same
    // view.
    if (url != null && (url.startsWith("sphybrid"))) {
      try {
        commandExecutor.execute(url);
      } catch (UnsupportedCommandException e) {
        Log.i(TAG, "Unsupported sphybrid command: " + url);
      }
    } else if (decorator != null && decorator.shouldOverrideUrlLoading(view, url)) {

    } else {
      Log.v(TAG, url);
      view.loadUrl(url);
    }
    return true;
  }
  
  
  public void setupElements(WGFWebView webView) {
    // Must run first, because the command scripts assign into window.sphybrid and use
    // callbackRegistry. It reruns on every finished page, which also drops callbacks registered by
    // the previous page.
    webView.invokeJS("window.sphybrid = {};window.sphybrid.callbackRegistry = [];");
    String verboseJSInterfaces = commandExecutor.getJSInterfaces();
    webView.invokeJS(verboseJSInterfaces);
  }
  
  public void setDecorator(WebViewClient _decorator) {
    this.decorator = _decorator;
  }
}
