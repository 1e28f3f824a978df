package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.os.Bundle;

import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;

import java.util.List;

import org.json.JSONObject;

public final class RalnevanWebViewArchFactory
{
    /**
     * Describes which of the three outcomes a presentation request produced, as reported to
     * ArchPresentationCallback.onPresented.
     */
    public enum PresentedState
    {
        /**
         * An experience and its tab were presented in a WebView.
         */
        PresentedExperienceAndTab,
        
        /**
         * The app navigated to a tab within the same experience, but did not open a new WebView.
         */
        PresentedTabInCurrentExperience,
        
        /**
         * A disconnected WebView was reconnected.
         */
        RestoredWebView
    }
    
    /**
     * Reports the outcome of a present call: either onPresented with the experience and tab shown,
     * or onError.
     */
    public interface ArchPresentationCallback
    {
        public void onPresented(
            PresentedState presentedState,
            RalnevanWebView webView,
            Experience presentedExperience,
            JSONObject options,
            Tab presentedTab,
            JSONObject tabOptions,
            Tab fromTab
            );
        public void onError(com.ralnevan.global.android.lang.Error error);
    }
    
    /**
     * Receives events from the experience running in the WebView, such as load progress,
     * messages and page status, and is told when the experience has finished.
     */
    public interface ArchExperienceCallback
    {
        public void setProgress(int progress);
        public void onFinished();
        public void onMessage(String body);
        public void onMessages(List<String> bodies);
        public void onPageStatus(int pageStatus);
        public void onQuitApplication(Activity activity);
    }
    
    /**
     * Abstraction over the WebView host: initialize() wires the config and callbacks before any
     * present or navigate call is made; destroy() ends its use.
     */
    public interface RalnevanWebViewArch
    {        
        public RalnevanWebView getWebView();
        
        public void setUrls(List<String> urls);
        
        public void initialize(
            Bundle savedState,
            Activity parent,
            RalnevanWebViewConfig config,
            ArchPresentationCallback callback,
            ArchExperienceCallback experienceCallback
            );
        
        public void pauseWebView();
        
        public void saveState(Bundle savedState);
        
        public void destroy();
        
        public void present(Activity parent);
        public void presentExperience(Activity parent, String experienceId);
        public void presentTab(Activity parent, String tabId, JSONObject options);
        public void presentTabInExperience(Activity parent, String experienceId, JSONObject experienceOptions, String tabId, JSONObject tabOptions);
        public void navigate(Activity parent, String url, JSONObject options);
        
        public Experience getExperience();
        public RalnevanWebViewDocumentLoader getDocumentLoader();
        
        public boolean isShowing();
        
        /**
         * Returns whether the dismissal happened, so callers can tell when the view refused to
         * close.
         */
        public boolean tryDismiss(boolean animated);
        public void dismiss();
    }
}
