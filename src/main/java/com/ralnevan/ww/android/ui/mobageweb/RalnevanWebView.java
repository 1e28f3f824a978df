/*
 * WebView set up for the web dialog's pages. JavaScript and DOM storage are on, local storage goes
 * to the app's private localstorage directory, cookies are synced, and there are no scrollbars and
 * a transparent background; orientation changes are passed on to the page.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.ralnevan.global.android.util.Logger;

@SuppressLint("ViewConstructor")
public class RalnevanWebView extends WebView {
    private static final String TAG = RalnevanWebView.class.getSimpleName();

    public RalnevanWebView(Context context) {
        super(context);
        // createInstance has to come before getInstance, which fails until an instance exists.
        CookieSyncManager.createInstance(this.getContext());
        CookieSyncManager.getInstance().startSync();
        this.setVerticalScrollbarOverlay(true);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setLightTouchEnabled(true);
        this.getSettings().setDomStorageEnabled(true);
        String localStorageDatabasePath =
                getContext().getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
        this.getSettings().setDatabasePath(localStorageDatabasePath);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // The orientation int is sent as a string, e.g. landscape
        // (Configuration.ORIENTATION_LANDSCAPE, 2) calls onOrientationScreen("2").
        String url = "javascript:onOrientationScreen(\"" + newConfig.orientation + "\");";
        Logger.debug(TAG, url);
        this.loadUrl(url);
    }

}
