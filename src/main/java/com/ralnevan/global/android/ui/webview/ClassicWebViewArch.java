/*
 * Drives a single RalnevanWebView through one document loader. Presenting looks up an experience
 * and tab in the config and loads the tab; only after a successful load is it pushed on the
 * experience stack and reported through the presentation callback. tryDismiss walks back through
 * the stack one tab at a time, and dismiss cancels any load and clears this arch from the registry
 * when it is the active one. initialize must run before any other call, since it creates the web
 * view and loader that the rest dereference.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.ArchExperienceCallback;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.ArchPresentationCallback;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.PresentedState;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.RalnevanWebViewArch;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;
import com.ralnevan.global.android.util.Logger;

import java.util.List;

import org.json.JSONObject;

/**
 * The classic arch: one RalnevanWebView that loads each tab's page through the document loader.
 * Presented experiences and tabs are kept on an experience stack; dismissing first goes back to the
 * previous tab of the experience. The page's progress and console errors come from the chrome
 * client, its pingback and result from RalnevanWebViewClient.
 */
final class ClassicWebViewArch implements RalnevanWebViewArch {
    private static final String TAG = "ClassicWebViewArch";

    private RalnevanWebView webView;
    private RalnevanWebViewDocumentLoader documentLoader;
    private RalnevanWebViewConfig config;
    private ArchPresentationCallback presentationCallback;
    /**
     * Package-visible rather than private because RalnevanWebViewClient reads it to pass on the
     * page's finish messages.
     */
    ArchExperienceCallback experienceCallback;
    /**
     * Holds the presented experiences with their options and tabs. Its top is what getExperience,
     * presentTab and presented report.
     */
    private final RalnevanWebViewExperienceStack stack = new RalnevanWebViewExperienceStack();

    public RalnevanWebView getWebView() {
        return this.webView;
    }

    public void setUrls(List<String> urls) {
    }

    public void initialize(Bundle savedState, Activity parent, RalnevanWebViewConfig config,
            ArchPresentationCallback callback, ArchExperienceCallback experienceCallback) {
        this.config = config;
        this.presentationCallback = callback;
        this.experienceCallback = experienceCallback;
        // The chrome client reaches documentLoader through the outer instance when each event
        // arrives, so it uses the loader made a few lines below.
        this.webView = new RalnevanWebView(parent, new RalnevanWebViewClient(this), new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                ClassicWebViewArch.this.documentLoader.onProgressChanged(newProgress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only ERROR-level messages reach the loader. Returning false leaves the WebView's
                // default handling of every message in place.
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    ClassicWebViewArch.this.documentLoader.onConsoleError();
                }
                return false;
            }
        });
        this.documentLoader = new RalnevanWebViewDocumentLoader(this.webView);
        // A bundle filled by saveState brings back the web view's own state. The experience stack
        // is not part of that bundle and starts empty.
        if (savedState != null) {
            this.webView.restoreState(savedState);
        }
    }

    public void pauseWebView() {
        this.webView.onPause();
    }

    /** Adds the web view's state to the bundle the activity saves; initialize restores it. */
    public void saveState(Bundle savedState) {
        this.webView.saveState(savedState);
    }

    public void destroy() {
        this.webView.destroy();
    }

    public void present(Activity parent) {
        // Presents the config's own experience, options and tab; tabOptions is null here.
        presentTabInExperience(parent, this.config.getExperienceId(), this.config.getOptions(), this.config.getTabId(), null);
    }

    public void presentExperience(Activity parent, String experienceId) {
        // No tab id is passed, so presentTabInExperience picks the experience's first tab.
        presentTabInExperience(parent, experienceId, null, null, null);
    }

    /** A tab of the experience shown now. */
    public void presentTab(Activity parent, String tabId, JSONObject options) {
        Experience experience = this.stack.topExperience();
        // With nothing presented yet, the experience id is null and the call ends in
        // UNABLE_TO_LOAD_EXPERIENCE.
        presentTabInExperience(parent, experience != null ? experience.getName() : null, null, tabId, options);
    }

    /** The experience's tab, or its first tab when tabId is null; loaded, then reported presented. */
    public void presentTabInExperience(Activity parent, String experienceId, final JSONObject experienceOptions,
            String tabId, final JSONObject tabOptions) {
        final Experience experience = experienceId != null ? this.config.getExperience(experienceId) : null;
        // A null experience id, an unknown experience or an unknown tab each leave tab null.
        final Tab tab = experience == null ? null : (tabId != null ? experience.getTab(tabId) : experience.getFirstTab());
        if (tab == null) {
            Logger.error(TAG, "No experience " + experienceId + " with tab " + tabId);
            this.presentationCallback.onError(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
            return;
        }
        // Captured before the load because the push in onLoaded changes the top. For example,
        // going from tab A to tab B of the same experience reports PresentedTabInCurrentExperience
        // with fromTab A.
        final Tab fromTab = this.stack.topTab();
        final PresentedState state = Experience.areEqual(experience, this.stack.topExperience())
                ? PresentedState.PresentedTabInCurrentExperience : PresentedState.PresentedExperienceAndTab;
        this.documentLoader.loadTab(parent, tab, new RalnevanWebViewDocumentLoader.LoadListener() {
            public void onLoaded() {
                // The push happens only on success, so a failed load leaves the stack as it was
                // and only onError is called.
                ClassicWebViewArch.this.stack.pushExperience(experience, experienceOptions, tab, tabOptions);
                presented(state, fromTab);
            }

            public void onFailed(Error reason) {
                ClassicWebViewArch.this.presentationCallback.onError(reason);
            }
        }, this.experienceCallback);
    }

    public void navigate(Activity parent, String url, JSONObject options) {
        this.webView.loadUrl(url);
    }

    public Experience getExperience() {
        return this.stack.topExperience();
    }

    public RalnevanWebViewDocumentLoader getDocumentLoader() {
        return this.documentLoader;
    }

    /** The classic arch shows nothing of its own over the page. */
    public boolean isShowing() {
        return false;
    }

    /** Goes back to the previous tab of the experience when there is one; otherwise declines. */
    public boolean tryDismiss(boolean animated) {
        // With one tab or none there is nothing to go back to, so returning false leaves the
        // dismissal to the caller.
        if (this.stack.tabCount() < 2) {
            return false;
        }
        final Tab fromTab = this.stack.topTab();
        // The tab is popped before the load starts, so the stack already shows the previous tab
        // while it loads.
        this.stack.popTab();
        this.documentLoader.goBackToTab(-1, this.stack.topTab(), new RalnevanWebViewDocumentLoader.LoadListener() {
            public void onLoaded() {
                // Reported as a tab change within the current experience, with the popped tab as
                // fromTab.
                presented(PresentedState.PresentedTabInCurrentExperience, fromTab);
            }

            public void onFailed(Error reason) {
                ClassicWebViewArch.this.presentationCallback.onError(reason);
            }
        }, this.experienceCallback);
        return true;
    }

    /** Stops a load in progress; this arch is no longer the active one. */
    public void dismiss() {
        this.documentLoader.cancelLoad();
        // The registry is cleared only when this arch is the active one, so a different active
        // arch stays registered.
        if (RalnevanWebViewRegistry.getActive() == this) {
            RalnevanWebViewRegistry.setActive(null);
        }
    }

    private void presented(PresentedState state, Tab fromTab) {
        // Reports the stack's top after the push or pop, together with the tab shown before it.
        this.presentationCallback.onPresented(state, this.webView, this.stack.topExperience(), this.stack.experienceOptions(),
                this.stack.topTab(), this.stack.tabOptions(), fromTab);
    }
}
