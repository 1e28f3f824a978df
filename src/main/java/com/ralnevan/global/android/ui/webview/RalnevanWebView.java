/*
 * A WebView subclass whose Activity constructor wires in the given page and chrome clients,
 * swallows long presses, enables JavaScript and DOM storage with UTF-8 as the default text
 * encoding, turns zoom off, and forces a software layer on API 11 and up. That Activity is kept
 * for getActivity(). The two Context constructors skip all of this setup and leave it null.
 * runJavascript() wraps a snippet in an immediately invoked function and loads it as a javascript:
 * URL.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.Logger;

import java.lang.reflect.Method;

/**
 * An overridden WebView
 */
@PrivateAPI
public class RalnevanWebView
    extends
        WebView
{
    /**
     * Set only by the Activity constructor; null when the view is built through either Context
     * constructor.
     */
    private Activity activity;

    public RalnevanWebView(Activity activity, RalnevanWebViewClient webViewClient, WebChromeClient webChromeClient)
    {
        super(activity);

        this.activity = activity;

        setWebViewClient(webViewClient);

        setWebChromeClient(webChromeClient);
        
        // Consume long presses
        setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
              // Returning true marks the press as handled, so the WebView's own long-press
              // handling never runs.
              return true;
          }
        });
        
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings settings = this.getSettings();

        settings.setJavaScriptEnabled(true);

        settings.setDefaultTextEncodingName("utf-8");

        settings.setSupportZoom(false);

        settings.setBuiltInZoomControls(false);

        settings.setDomStorageEnabled(true);

        // Disable hardware acceleration through reflection on API level 11 and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            try
            {
                // The method is looked up by name at runtime. Any failure in lookup or invocation
                // is caught below and only logged, and the view then keeps its default layer type.
                Method method = this.getClass().getMethod("setLayerType", Integer.TYPE, Paint.class);
                Logger.info("RalnevanWebView", "Disabling hardware acceleration for WebView.");
                // A null Paint means the software layer is drawn without extra paint settings.
                method.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
            }
            catch (Throwable tr)
            {
                Logger.error("RalnevanWebView", "Couldn't disable hardware acceleration", tr);
            }
        }
        else
        {
            Logger.warn("RalnevanWebView", "API level too low to disable hardware acceleration; omitting.");
        }

        this.setDrawingCacheEnabled(true);

        this.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

    }

    public Activity getActivity()
    {
        return activity;
    }

	public RalnevanWebView(Context context) {
		super(context);
	}
	
	public RalnevanWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * For example, "a()" is loaded as "javascript:(function(){a()})()", so names the snippet
   * declares stay local to the wrapper function.
   */
  final void runJavascript(String javascript)
    {
      loadUrl("javascript:(function(){" + javascript + "})()");
    }

}
