package com.ralnevan.android.sphybrid.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The game page's WebView: scripts, DOM storage and the web database are on, and invokeJS runs a
 * script in the loaded page.
 */
public class WGFWebView extends WebView {

	@SuppressLint("SetJavaScriptEnabled")
	public WGFWebView(Context context) {
		super(context);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
	}

	public void invokeJS(String js) {
		// Runs in the page loaded at the time of the call.
		loadUrl("javascript:" + js);
	}
}
