/*
 * Tracks one web view document load at a time, reporting progress and finish to a view callback
 * and the outcome to a load listener. A load becomes Loading through goBackToTab (history
 * navigation) or loadTab (after a background URL ping succeeds and the result is handed back on
 * the UI thread). It succeeds only once page progress has reached 100 and the document-ready
 * pingback has arrived, or the tab needs no pingback. It fails on a received error, a console
 * error, lost network, a failed ping or the 60-second timer. The web view client's events must be
 * forwarded to the public on* methods, and each of those is ignored unless the status is Loading.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.RalnevanResource;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is responsible for bridging the WebViewClient callbacks with the
 * WebView which has just changed but which will have its state set later on by
 * another WebView client event. In other words, document loading is
 * asynchronous which means this class is responsible for waiting for the
 * document to finish loading before triggering the appropriate callback.
 */
final class RalnevanWebViewDocumentLoader {

	private static final String TAG = "RalnevanWebViewDocumentLoader";
	/**
	 * The timeout is in milliseconds: 60 × 1000 = 60,000 ms, so 60 seconds after a load starts the
	 * timer callback may fail it.
	 */
	private static final int DOCUMENT_READY_TIMEOUT = 60 * 1000;

	private LoadListener listener;
	private RalnevanWebView webView;
	/**
	 * Moves from NotLoaded to Loading when a navigation starts, then to LoadedSuccessfully or
	 * LoadFailed; abortLoad returns it to NotLoaded.
	 */
	private Status status;
	private Timer timer;
	private RalnevanWebViewArchFactory.ArchExperienceCallback viewListener;

	/**
	 * documentReady is set by the pingback in onDocumentReady, or at the start of a load whose tab
	 * needs no pingback; loadFinished is set once progress reaches 100. completeLoad needs both,
	 * and they may arrive in either order.
	 */
	private boolean documentReady;
	private boolean loadFinished;

	/**
	 * This is invoked on the UI thread, posted from the timer thread, when no pingback arrives
	 * within DOCUMENT_READY_TIMEOUT and the load is still running.
	 */
	private static interface TimeoutCallback {
		public void onTimeout();
	}

	public interface LoadListener {
		public void onLoaded();

		public void onFailed(Error reason);
	}

	public enum Status {
		NotLoaded, Loading, LoadedSuccessfully, LoadFailed;
	}

	public RalnevanWebViewDocumentLoader(final RalnevanWebView webView) {
		this.timer = null;
		this.listener = null;
		this.viewListener = null;
		this.webView = webView;
		this.status = Status.NotLoaded;

		this.documentReady = false;
		this.loadFinished = false;
	}

	public final Status getStatus() {
		return this.status;
	}

	public final boolean isDocumentLoaded() {
		return this.status == Status.LoadedSuccessfully;
	}

	/**
	 * Does nothing unless a load is running. It stops the web view and the timer so the timeout
	 * cannot fire for an abandoned load. The load listener is left in place for the caller to keep
	 * or drop.
	 */
	private void abortLoad() {
		if (this.status == Status.Loading) {
			this.webView.stopLoading();
			cancelTimer();
			this.status = Status.NotLoaded;
			this.viewListener.onFinished();
		}
	}

	/**
	 * The listener is dropped after aborting, so the caller gets neither onLoaded nor onFailed for
	 * the cancelled load.
	 */
	public final void cancelLoad() {
		if (this.status == Status.Loading) {
			abortLoad();
			this.listener = null;
		}
	}

	/**
	 * abortLoad runs first, so a running load's web view and timer are stopped. LoadFailed then
	 * overwrites the NotLoaded that abortLoad set. Both callbacks are nulled afterwards so later
	 * events cannot report this load again.
	 */
	private void failLoad(final Error reason) {
		abortLoad();
		this.status = Status.LoadFailed;
		this.viewListener.onFinished();
		this.listener.onFailed(reason);
		this.viewListener = null;
		this.listener = null;
	}

	public final void onReceivedError(final int errorCode,
			final String description) {
		if (this.status == Status.Loading) {
			Logger.error(TAG, "Received error " + errorCode
					+ " while loading: " + description);
			failLoad(new Error(ErrorMap.RECEIVED_ERROR_DURING_LOAD));
		}
	}

	public final void onConsoleError() {
		if (this.status == Status.Loading) {
			Logger
					.error(TAG,
							"console.error() on document load, tearing down WebView");
			failLoad(new Error(ErrorMap.CONSOLE_ERROR_ON_LOAD));
		}
	}

	/**
	 * The network is checked on every progress update while loading. With a view listener set,
	 * progress below 100 returns early. At 100 the page counts as finished, but success still
	 * waits for documentReady.
	 */
	public final void onProgressChanged(final int progress) {
		if (this.status == Status.Loading) {
			if (!Ralnevan.__private.isNetworkAvailable()) {
				// Network is lost
				Logger.info(TAG,
						"Network lost while attempting to present experience.");
				abortLoad();
				failLoad(new Error(ErrorMap.NETWORK_UNAVAILABLE));
			} else {
				if (this.viewListener != null) {
					this.viewListener.setProgress(progress);
					if (progress < 100) {
						return;
					}
				}
				if (this.status == Status.Loading) {
					this.loadFinished = true;
					completeLoad();
				}
			}
		}
	}

	public final void onDocumentReady() {
		if (this.status == Status.Loading) {
			Logger.debug(TAG, "Document ready pingback received.");
			this.documentReady = true;
			completeLoad();
		}
	}

	/**
	 * Reached from both the progress path and the pingback path; whichever condition arrives
	 * second triggers success. For example, a pingback at progress 60 only sets documentReady, and
	 * the update at 100 then completes the load. The timer is cancelled first so it cannot fail a
	 * finished load. JavaScript is enabled on the web view only after success.
	 */
	private void completeLoad() {
		if (this.status == Status.Loading && this.documentReady
				&& this.loadFinished) {
			cancelTimer();
			this.status = Status.LoadedSuccessfully;

			this.viewListener.onFinished();
			this.listener.onLoaded();
			this.viewListener = null;
			this.listener = null;
            this.webView.getSettings().setJavaScriptEnabled(true);
		}
	}

	/**
	 * Only one timer exists at a time; any earlier one is cancelled first. The timer thread posts
	 * the callback to the UI thread, where the load's state and the web view are used.
	 */
	private void startPingbackTimer(final TimeoutCallback callback) {
		cancelTimer();
		this.timer = new Timer("waitForDocumentReady");
		this.timer.schedule(new TimerTask() {
			@Override
			public final void run() {
				// The timer runs on its own thread, so the task posts to the main looper, where
				// the loader state is used. The status check there drops a timeout for a load that
				// has already completed, failed or been aborted. The timer does not know which
				// condition is missing, so a load whose progress never reaches 100 also fails with
				// NO_PINGBACK_FROM_DOCUMENT.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (RalnevanWebViewDocumentLoader.this.status == Status.Loading) {
							callback.onTimeout();
						}
					}
				});
			}
		}, DOCUMENT_READY_TIMEOUT);
	}

	/**
	 * cancel stops the timer thread and its pending task, and purge clears cancelled tasks.
	 * Nulling the field lets later calls see that no timer exists.
	 */
	private void cancelTimer() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer.purge();
			this.timer = null;
		}
	}

	/**
	 * Navigates within web view history instead of loading a URL, with no preliminary URL ping.
	 * Null listeners are replaced with no-ops so later events can call them without null checks.
	 */
	public final void goBackToTab(final int historyIndex,
			final RalnevanWebViewExperience.Tab tab, 
			final LoadListener listener,
			final RalnevanWebViewArchFactory.ArchExperienceCallback viewListener) {
		if (this.status == Status.Loading) {
			Logger.debug(TAG, "Cancel in-progress load.");
			abortLoad();
		}

		this.listener = listener != null ? listener : createNoOpListener();
		this.viewListener = viewListener != null ? viewListener
				: createNoOpViewListener();

		Logger.info(TAG, "Load tab " + tab.getName() + " from history. URL: "
				+ tab.getAbsoluteUrl(true));

		// The flags are reset before navigating so that values left from the previous load cannot
		// complete this one.
		this.documentReady = false;
        this.loadFinished = false;
		if (tab.needsPingback()) {
			startPingbackTimer(new TimeoutCallback() {
				@Override
				public final void onTimeout() {
					Logger.error(TAG,
							"Document failed to load properly (no pingback from document loaded from history)");
					failLoad(new Error(ErrorMap.NO_PINGBACK_FROM_DOCUMENT));
				}
			});
		} else {
			// We don't need the pingback which means we are done as soon as the
			// page load finishes.
			this.documentReady = true;
		}

		this.webView.goBackOrForward(historyIndex);
		// Status becomes Loading only after the navigation call; any event handled before that is
		// ignored by the Loading checks.
		this.status = Status.Loading;
	}

    /*
     * Asynch call: Pings URL to make sure it loads correctly before loading anything.
     */
    public final void loadTab(final Activity activity,
            final RalnevanWebViewExperience.Tab tab,
            final LoadListener listener,
            final RalnevanWebViewArchFactory.ArchExperienceCallback viewListener) {
        if (this.status == Status.Loading) {
            Logger.debug(TAG, "Cancel in-progress load.");
            abortLoad();
        }
        
        this.listener = listener != null ? listener : createNoOpListener();
        this.viewListener = viewListener != null ? viewListener
                : createNoOpViewListener();
        
        // A null URL fails at once. A tab that needs no URL ping is handed to
        // RalnevanWebViewClient.openUrl, so this web view loads nothing and the status stays as it
        // was. Otherwise the URL is pinged on a new thread.
        final String url = tab.getAbsoluteUrl(true);
        
        if (url == null) {
            Logger.error(TAG, "Tab " + tab.getName() + " has no URL!");
            failLoad(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
        } else if (!tab.isPingbackRequired()) {
            this.viewListener.onFinished();
            RalnevanWebViewClient.openUrl(Ralnevan.__private.getContext(), url);
        } else {
            // While the ping runs, the view shows page status 0 and a loading message; the status
            // does not become Loading until the ping succeeds.
            this.viewListener.onPageStatus(0);
            this.viewListener.onMessage(Ralnevan.__private.getContext().getString(RalnevanResource.getStringId("ralnevan_loading_experience")));
            Logger.debug(TAG, "Pinging URL.");
                
            (new Thread(new Runnable() {
                public void run() {
                    // pingUrl blocks on this background thread, and its result is passed to the UI
                    // thread through activity.runOnUiThread.
                    final RalnevanWebViewUtils.PingUrlResult result = RalnevanWebViewUtils.pingUrl(url);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (result.isSuccess()) {
                                Logger.debug(TAG, "Loading.");
                                // The load starts only if no other load became Loading while the
                                // ping ran, for example one started by goBackToTab. In that case
                                // the successful ping is dropped, while the failure branches below
                                // call failLoad either way.
                                if (RalnevanWebViewDocumentLoader.this.status != Status.Loading) {
			                        final String absoluteUrl = tab.getAbsoluteUrl(true);
	                                Logger.info(TAG, "Load tab " + tab.getName() + ". URL: " + absoluteUrl);
	                        
			                        RalnevanWebViewDocumentLoader.this.documentReady = false;
			                        RalnevanWebViewDocumentLoader.this.loadFinished = false;
			                        if (tab.needsPingback()) {
			                            startPingbackTimer(new TimeoutCallback() {
			                                @Override
			                                public final void onTimeout() {
			                                    Logger.error(TAG,
			                                            "Document failed to load properly (no pingback from document via JSUIWindow.documentLoaded())");
			                                    failLoad(new Error(ErrorMap.NO_PINGBACK_FROM_DOCUMENT));
			                                }
			                            });
			                        } else {
			                            // We don't need the pingback which means we are done as soon as the
			                            // page load finishes.
			                            RalnevanWebViewDocumentLoader.this.documentReady = true;
			                        }
                                    RalnevanWebViewDocumentLoader.this.webView.loadUrl(absoluteUrl);
			                        RalnevanWebViewDocumentLoader.this.status = Status.Loading;
			                    }
                            } else if (result.isNetworkFailure()){
                                Logger.error(TAG, "Document could not load. Network unavailable.");
                                failLoad(new Error(ErrorMap.NETWORK_UNAVAILABLE));
                            } else {
                                Logger.error(TAG, "URL for tab " + tab.getName() + " gave invalid response. URL: " + url);
                                failLoad(new Error(ErrorMap.INVALID_URL_RESPONSE));
                            }
                        }
                    });
                }
            })).start();
        }
    }

    /**
     * No-op callbacks let the loader call listener methods unconditionally while a load is active.
     */
    private LoadListener createNoOpListener() {
        return new LoadListener() {
            public void onFailed(final Error reason) {}
            public void onLoaded() {}
        };
    }
    
    private RalnevanWebViewArchFactory.ArchExperienceCallback createNoOpViewListener() {
        return new RalnevanWebViewArchFactory.ArchExperienceCallback() {
            public void onQuitApplication(final Activity activity) {}
            public void onFinished() {}
            public void onMessage(final String message) {}
            public void onMessages(final List<String> messages) {}
            public void onPageStatus(final int loadStatus) {}
            public void setProgress(final int progress) {}
        };
    }
}
