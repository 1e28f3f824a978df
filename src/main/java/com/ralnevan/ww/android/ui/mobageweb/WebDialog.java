/*
 * Full-screen, untitled dialog with a transparent window that hosts one RalnevanWebView wired to a
 * RalnevanWebViewClient and a RalnevanChromeClient, both of which hold this dialog so they can
 * close it. show builds the launch URL from the action and the parameters, loads it, shows the
 * dialog and then the loading progress. If encoding fails, show reports error 20003 through
 * handleResult and shows nothing. Back is passed on to the page, and search is swallowed.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class WebDialog extends Dialog {

    private static final String TAG = WebDialog.class.getSimpleName();
    private RalnevanWebView webView;
    private RalnevanWebViewClient webViewClient;
    private RalnevanChromeClient chromeClient;
    private RalnevanWebManager.Action action;
    private HashMap<String, String> params;

    public WebDialog(Activity activity, RalnevanWebManager.Action action, HashMap<String, String> params) {
        super(activity);
        this.action = action;
        this.params = params;
        // Has to come before setContentView; once content is set, window features can no longer be
        // requested.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        webView = new RalnevanWebView(activity);
        webViewClient = new RalnevanWebViewClient(activity, this);
        chromeClient = new RalnevanChromeClient(activity, this);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);

        this.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        this.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug(TAG, "keyCode: " + keyCode);

        // Back goes to the page's onBackKeyDown once a page has finished; false is still returned
        // for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            webViewClient.sendBackKey(webView);

        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // Returning true consumes the search key, so it has no effect here.
            return true;
        }
        return false;
    };

    @Override
    public void show() {
        String param = "";
        if (params != null && params.size() > 0) {
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) {
                try {
                    String rawKey = it.next();
                    String key = URLEncoder.encode(rawKey, "UTF-8");
                    // Each pair starts with & because locale already opens the query, e.g. {k=v w}
                    // adds &k=v+w. Pairs follow HashMap iteration order, which is not fixed.
                    param += "&" + key + "=" + URLEncoder.encode(params.get(rawKey), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    HashMap<String, String> result = new HashMap<String, String>();
                    result.put("error", "20003");
                    result.put("status", "error");
                    RalnevanWebManager.handleResult(result);
                    return;
                }
            }
        }

        final String webviewUrl =
                RalnevanImpl.getInstance().getServerMode()
                        .getWebviewUrl(RalnevanImpl.getInstance().getApplicationContext());
        try {
            String url =
                    "https://" + webviewUrl + "/"
                            + RalnevanWebManager.Action.getValue(action)
                            + "/"
                            + URLEncoder.encode(Ralnevan.getInstance().getAppKey(), "utf-8")
                            + "/"
                            + URLEncoder.encode(Ralnevan.getInstance().getSDKVersion(), "utf-8")
                            + "/"
                            + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8")
                            + "/"
                            + URLEncoder.encode(Build.MODEL, "utf-8") + "?locale="
                            + Locale.getDefault() + param;
            Logger.debug(TAG, "launch url: " + url);
            webView.loadUrl(url);
        } catch (UnsupportedEncodingException e) {
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("error", "20003");
            result.put("status", "error");
            RalnevanWebManager.handleResult(result);
            return;
        }

        // The progress dialog is shown after the web dialog so that it appears over it; the
        // WebView itself stays invisible until progress reaches 100.
        super.show();

        chromeClient.showProgress();
    }
}
