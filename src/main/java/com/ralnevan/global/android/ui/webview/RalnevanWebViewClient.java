package com.ralnevan.global.android.ui.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The web view client of an experience's page. The page talks to the SDK by navigating to
 * jsuiwindow:// URLs: jsuiwindow://documentLoaded is the document's pingback (JSUIWindow.documentLoaded()),
 * jsuiwindow://finish?messages=[...] ends the experience with its result messages (a JSON array
 * of strings: the DismissableAPIStatus ordinal, then for an error its description and code).
 */
@PrivateAPI
public class RalnevanWebViewClient extends WebViewClient {
    private static final String TAG = "RalnevanWebViewClient";
    private static final String SCHEME = "jsuiwindow";

    private final ClassicWebViewArch arch;

    RalnevanWebViewClient(ClassicWebViewArch arch) {
        this.arch = arch;
    }

    /** Opens the URL outside the SDK, in the app that views it (the browser). */
    public static void openUrl(Context context, String url) {
        Logger.info(TAG, "Opening " + url + " outside the app");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context may not be an activity. The URL opens in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Any other scheme is returned as false, so the web view loads the URL itself.
        if (!SCHEME.equals(uri.getScheme())) {
            return false;
        }
        String method = uri.getHost();
        Logger.debug(TAG, "Page call: " + method);
        if ("documentLoaded".equals(method)) {
            arch.getDocumentLoader().onDocumentReady();
        } else if ("finish".equals(method)) {
            // Stays null when the parameter is missing or is not a JSON array. The callback still
            // runs in that case.
            List<String> messages = null;
            String json = uri.getQueryParameter("messages");
            if (json != null) {
                try {
                    JSONArray list = new JSONArray(json);
                    messages = new ArrayList<String>();
                    for (int i = 0; i < list.length(); i++) {
                        // A JSON null entry is kept as null, so the positions of the other
                        // messages are preserved.
                        messages.add(list.isNull(i) ? null : list.getString(i));
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, "Unreadable messages from the page: " + json);
                }
            }
            arch.experienceCallback.onMessages(messages);
        } else {
            Logger.warn(TAG, "Unknown page call: " + url);
        }
        // Every jsuiwindow URL is consumed here, known or not, and never loaded.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Load errors go to the document loader, which decides how the current load fails.
        arch.getDocumentLoader().onReceivedError(errorCode, description);
    }
}
