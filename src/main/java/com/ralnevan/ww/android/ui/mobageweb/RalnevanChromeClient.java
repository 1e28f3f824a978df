/*
 * Runs the browser side of the web dialog. It shows a horizontal loading dialog whose bar follows
 * the page's load progress, and it keeps the WebView invisible until progress reaches 100. It
 * replaces the page's JavaScript alert and confirm boxes with native dialogs that resolve the
 * page's JsResult, and it sends console output to the logger by severity. The pageLoaded flag is
 * shared between onProgressChanged and the loading dialog's onStop: if the loading dialog stops
 * before the page has finished, the web dialog is cancelled and a dismiss result goes to
 * RalnevanWebManager.handleResult. showProgress is meant to be called once the web dialog is
 * showing, as WebDialog.show does.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.util.Logger;

import java.util.HashMap;

public class RalnevanChromeClient extends WebChromeClient {

    /**
     * Progress dialog shown during the load; its bar runs from 0 to 100, the same range as the
     * progress values WebView reports.
     */
    private final class LoadingDialog extends ProgressDialog {
        public LoadingDialog(Context context) {
            super(context);

            this.setMessage(RalnevanImpl.getInstance().getContext()
                    .getString(RalnevanResource.getStringId("ralnevan_loading_experience")));

            this.setIndeterminate(false);
            this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.setMax(100);
            // Cancelable, so back closes it in the middle of a load; that reaches onStop, which
            // then closes the web dialog as well.
            this.setCancelable(true);
        }

        /**
         * Runs whenever this dialog stops, whether the user cancelled it or onProgressChanged
         * dismissed it. pageLoaded tells the two apart, so only an early stop closes the web
         * dialog and reports status dismiss, which handleResult maps to
         * DismissableAPIStatus.dismiss with no error.
         */
        protected final void onStop() {
            if (!pageLoaded) {
                webDialog.cancel();

                HashMap<String, String> result = new HashMap<String, String>();
                result.put("status", "dismiss");
                RalnevanWebManager.handleResult(result);
            }
        }
    }

    private final class ConfirmDialog extends AlertDialog implements
            DialogInterface.OnClickListener {

        JsResult jsResult;

        public ConfirmDialog(String message, JsResult result) {
            super(activity);
            jsResult = result;

            this.setTitle(RalnevanImpl.getInstance().getContext()
                    .getString(RalnevanResource.getStringId("ralnevan_confirm")));

            this.setMessage(message);

            final String okButton =
                    RalnevanImpl.getInstance().getContext()
                            .getString(RalnevanResource.getStringId("ralnevan_ok"));
            final String noButton =
                    RalnevanImpl.getInstance().getContext()
                            .getString(RalnevanResource.getStringId("ralnevan_cancel"));
            this.setButton(AlertDialog.BUTTON_POSITIVE, okButton, this);
            this.setButton(AlertDialog.BUTTON_NEGATIVE, noButton, this);
            this.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    jsResult.cancel();
                }
            });
        }

        /**
         * Back, like a tap outside, cancels the dialog, which is treated the same as the negative
         * button.
         */
        public final void onBackPressed() {
            super.onBackPressed();
        }

        public final void onClick(DialogInterface dialog, int which) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                jsResult.confirm();
            } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                jsResult.cancel();
            }
        }

    }

    private final class AlertPopup extends AlertDialog implements DialogInterface.OnClickListener {

        JsResult jsResult;

        public AlertPopup(String message, JsResult result) {
            super(activity);
            jsResult = result;

            this.setTitle("Alert");
            this.setMessage(message);

            final String okButton =
                    RalnevanImpl.getInstance().getContext()
                            .getString(RalnevanResource.getStringId("ralnevan_ok"));
            this.setButton(AlertDialog.BUTTON_NEUTRAL, okButton, this);
            this.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    jsResult.confirm();
                }
            });
        }

        /**
         * An alert has only one outcome, so back, like a tap outside, cancels it and confirms it
         * too.
         */
        public final void onBackPressed() {
            super.onBackPressed();
        }

        public final void onClick(DialogInterface dialog, int which) {
            jsResult.confirm();
        }

    }

    private static final String TAG = RalnevanChromeClient.class.getSimpleName();

    private Activity activity;
    private WebDialog webDialog;
    private LoadingDialog loadingDialog;
    /**
     * True from the first progress report of 100 onward; LoadingDialog.onStop reads it to decide
     * whether a stop means the user gave up.
     */
    private boolean pageLoaded = false;

    public RalnevanChromeClient(Activity activity, WebDialog webDialog) {
        super();
        this.activity = activity;
        this.webDialog = webDialog;
        loadingDialog = new LoadingDialog(activity);
    }

    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String msg =
                "RalnevanWeb : " + consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId();
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            Logger.error(TAG, msg);
        } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
            Logger.warn(TAG, msg);
        } else {
            Logger.debug(TAG, msg);
        }
        // Returning true tells WebView the message was handled here.
        return true;
    }

    public void onProgressChanged(WebView view, int progress) {
        // The reported value is the total so far, so it is set, not added.
        loadingDialog.setProgress(progress);

        // Example: reports of 10, 60 and 100 put 10 and then 60 on the bar with the page hidden.
        // At 100 the flag is set before the dismiss, because dismissing stops the loading dialog,
        // and its onStop would otherwise close the web dialog.
        if (progress == 100) {
            pageLoaded = true;
            loadingDialog.dismiss();
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Logger.debug(TAG, "alert : " + message);
        new AlertPopup(message, result).show();
        // Returning true means this client shows the dialog, and the WebView waits for the
        // JsResult instead of showing its own box.
        return true;
    }

    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Logger.debug(TAG, "confirm : " + message);
        new ConfirmDialog(message, result).show();
        return true;
    }

    public final void showProgress() {
        // Posted to the UI thread because dialogs are shown there; runOnUiThread runs it at once
        // when the caller is already on that thread.
        activity.runOnUiThread(new Runnable() {
            public final void run() {
                loadingDialog.show();
            }
        });
    }
}
