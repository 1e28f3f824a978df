/*
 * Intercepts navigation in the web dialog. URLs with the ngcore scheme, coming from a page on the
 * configured webview host, are split into a method, a callback id and decoded query parameters,
 * then sent to the matching RalnevanWebBridge call, BankPurchaseFlow, or to handleResult for
 * closeWebView. Bridge answers return to the page as a javascript:respondToWeb call carrying the
 * id, a status and a JSON object. Other URLs get the default handling. The first finished page
 * enables back-key forwarding, and a load error before that point shows a native alert and closes
 * the dialog.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanWebViewClient extends WebViewClient {

    private boolean pageFinished = false;
    private Activity activity;
    private WebDialog dialog;

    private static final String TAG = RalnevanWebViewClient.class.getSimpleName();

    public RalnevanWebViewClient(Activity activity, WebDialog dialog) {
        super();
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public synchronized boolean shouldOverrideUrlLoading(final WebView webView, String url) {
        boolean consumed = true;
        Logger.debug(TAG, "url: " + url);

        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();
        Logger.debug(TAG, "scheme: " + scheme);
        // Native calls from the page arrive as ngcore://method/id?params
        if ("ngcore".equals(scheme)) {
            // Native calls are honoured only while the loaded page is on the configured webview
            // host; until a page has loaded, getUrl is null and every call is dropped.
            if (!isWebviewOrigin(webView)) {
                Logger.warn(TAG, "ignored native call from page: " + webView.getUrl());
                return true;
            }
            String method = uri.getHost();

            Logger.debug(TAG, "method: " + method);

            String[] tempPaths = uri.getPath().split("/");
            String id = null;
            if (tempPaths.length >= 2) {
                id = tempPaths[1];
            }
            Logger.debug(TAG, "method: " + method);
            Logger.debug(TAG, "id: " + id);
            Logger.debug(TAG, "parameters: " + uri.getQuery());

            HashMap<String, String> params = new HashMap<String, String>();
            // The query is split on & and = while still encoded, and only then decoded, so an
            // encoded %26 or %3D inside a key or value does not start a new pair.
            String query = uri.getEncodedQuery();
            if (query != null && !"".equals(query)) {
                String[] strParams = query.split("&");
                int size = strParams.length;
                for (int i = 0; i < size; i++) {
                    String[] keyAndValues = strParams[i].split("=");

                    String key = keyAndValues[0];
                    String value = "";
                    int valueCount = keyAndValues.length;

                    // Joins every part after the first back together with =, so a=x=y gives key a
                    // and value x=y, and a lone flag gives an empty value.
                    for (int j = 1; j < valueCount; j++) {
                        if (j != 1) {
                            value += "=";
                        }
                        value += keyAndValues[j];
                    }
                    Logger.debug(TAG, key + " : " + value);
                    try {
                        params.put(URLDecoder.decode(key, "UTF-8"),
                                URLDecoder.decode(value, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {

                        // Stops parsing and marks the map as error 20003; for closeWebView, this
                        // map is what handleResult receives.
                        params.put("error", "20003");
                        params.put("status", "error");
                        break;
                    }
                }
            }

            final String callbackId = id;
            // Answers a native call by running respondToWeb in the page with the call's id, a
            // status string and a JSON object, e.g. respondToWeb("7", "500", {...}); for id 7.
            RalnevanWebBridge.ResultCallback resultCallback = new RalnevanWebBridge.ResultCallback() {
                public void onResult(String status, JSONObject result) {

                    String url =
                            "javascript:respondToWeb(\"" + callbackId + "\", \"" + status
                                    + "\", " + result.toString() + ");";
                    Logger.debug(TAG, "url: " + url);
                    webView.loadUrl(url);
                }

                // Failures go back as status 500 with the exception message under error; if that
                // text does not parse as JSON, the page gets an empty object.
                public void onError(Exception e) {
                    JSONObject result = new JSONObject();
                    try {
                        result = new JSONObject("{\"error\":\"" + e.getMessage() + "\"}");
                    } catch (JSONException e1) {
                        Logger.error(TAG, "Failed to create result data for 'JSON format error'");
                    }
                    onResult("500", result);
                }
            };
            try {
                // handleResult runs before dismiss, so the caller gets the page's result map and
                // the running flag is cleared as the dialog closes.
                if ("closeWebView".equals(method)) {
                    RalnevanWebManager.handleResult(params);
                    dialog.dismiss();
                } else if ("getCapabilities".equals(method)) {
                    RalnevanWebBridge.sendDeviceInfo(resultCallback);
                } else if ("launchApp".equals(method)) {
                    RalnevanWebBridge.launchApp(activity, params, resultCallback);
                } else if ("canLaunchApp".equals(method)) {
                    RalnevanWebBridge.checkAppInstalled(activity, params, resultCallback);
                } else if ("sendNotification".equals(method)) {
                    RalnevanWebBridge.handleNotification(params, resultCallback);
                } else if ("takePicture".equals(method)) {
                    RalnevanWebBridge.captureImage(activity, resultCallback);
                } else if ("openImagePicker".equals(method)) {
                    RalnevanWebBridge.pickImage(activity, resultCallback);
                } else if ("saveAuthCredential".equals(method)) {
                    RalnevanWebBridge.updateUserSession(params, resultCallback);
                } else if ("getFacebookUser".equals(method)) {
                    RalnevanWebBridge.loginWithFacebook(activity, resultCallback);
                } else if ("purchaseCoin".equals(method)) {
                    new BankPurchaseFlow(activity, params, resultCallback).startSetup();
                }
            } catch (JSONException e) {
                resultCallback.onError(e);
            } catch (PackageManager.NameNotFoundException e) {
                resultCallback.onError(e);
            }
        } else {
            consumed = super.shouldOverrideUrlLoading(webView, url);
        }
        return consumed;
    }

    private boolean isWebviewOrigin(WebView webView) {
        String pageUrl = webView.getUrl();
        if (pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri base = Uri.parse("https://" + RalnevanImpl.getInstance().getServerMode()
                .getWebviewUrl(RalnevanImpl.getInstance().getApplicationContext()));
        return "https".equals(page.getScheme()) && page.getHost() != null
                && page.getHost().equalsIgnoreCase(base.getHost())
                && page.getPort() == base.getPort();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Set on the first finished page and never reset; it turns on back-key forwarding and
        // stops onReceivedError from showing its alert for later loads.
        pageFinished = true;
    }

    public final void sendBackKey(WebView webView) {
        if (pageFinished) {
            String url = "javascript:onBackKeyDown()";
            Logger.debug(TAG, "url: " + url);
            webView.loadUrl(url);
        }
    }

    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl){
        super.onReceivedError(webView, errorCode, description, failingUrl);

        Logger.info(TAG, "status code: " + errorCode);
        Logger.info(TAG, "error url: " + failingUrl);
        
        if(!pageFinished){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // WebView's own ERROR_ codes are negative, e.g. ERROR_HOST_LOOKUP is -2, so they take
            // the 10002 message; codes of 100 and above take 10001.
            if(errorCode < 100){
                builder.setMessage(RalnevanResource.getStringId("ralnevan_error_10002"));
            } else {
                builder.setMessage(RalnevanResource.getStringId("ralnevan_error_10001"));
            }
            builder.setTitle("Error");
            builder.setNeutralButton(RalnevanResource.getStringId("ralnevan_ok"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The result is reported only when OK is tapped, as code 100005 with status
                    // error.
                    HashMap<String, String> result = new HashMap<String, String>();
                    result.put("error", "100005");
                    result.put("status", "error");
                    RalnevanWebManager.handleResult(result);
                }
            });
            builder.show();
            // The web dialog closes at once; the alert is built on the activity, so it stays up on
            // its own.
            dialog.dismiss();
        }
        
    }
}
