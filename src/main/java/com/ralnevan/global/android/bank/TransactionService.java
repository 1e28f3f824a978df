/*
 * Wraps the bank server's JSON requests. send builds a signed client for each request, points it
 * at the bank URL for the app key, and turns the outcome into a ResponseCallback call. The
 * instance methods bind a transaction id and analytics and parse the answers into a Transaction,
 * while other bank classes call send directly for their own paths.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.RequestSender;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.JsonRequestBody;
import com.ralnevan.ww.android.network.util.UrlUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One existing transaction on the bank server: fetches it with the user's coin balance, and
 * authorizes it (the bank debits the coins). Requests go, signed, to the bank server under the app
 * key: GET transactions/{id} answers {"transaction", "balance"}, POST transactions/{id}/authorize
 * answers {"transaction", "balance"}.
 */
public class TransactionService {

    public interface LookupCallback {
        public void onSuccess(Transaction transaction, int balance);

        public void onError(Error error);
    }

    public interface AuthorizeCallback {
        public void onSuccess(Transaction transaction);

        public void onError(Error error);
    }

    /** The callback of one bank request: its answer or its error. */
    interface ResponseCallback {
        public void onSuccess(JSONObject json) throws JSONException;

        public void onError(Error error);
    }

    /**
     * Both fields are fixed at construction, so one instance serves only one transaction.
     */
    private final String transactionId;
    private final IBankAnalyticsManager analytics;

    public TransactionService(String transactionId, IBankAnalyticsManager analytics) {
        this.transactionId = transactionId;
        this.analytics = analytics;
    }

    public void fetchTransaction(final LookupCallback callback) {
        send(analytics, "GET", "transactions/" + transactionId, null, new ResponseCallback() {
            public void onSuccess(JSONObject json) throws JSONException {
                // Both keys are required; a missing one throws, and send turns that into
                // PARSE_ERROR before the lookup callback is called.
                callback.onSuccess(new Transaction(json.getJSONObject("transaction")), json.getInt("balance"));
            }

            public void onError(Error error) {
                callback.onError(error);
            }
        });
    }

    /**
     * The balance in the authorize answer is not read; only the transaction goes to the callback.
     */
    public void authorize(final AuthorizeCallback callback) {
        send(analytics, "POST", "transactions/" + transactionId + "/authorize", null, new ResponseCallback() {
            public void onSuccess(JSONObject json) throws JSONException {
                callback.onSuccess(new Transaction(json.getJSONObject("transaction")));
            }

            public void onError(Error error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Sends a request to the bank server. No answer is a NETWORK_UNAVAILABLE error, an answer that
     * can't be read a PARSE_ERROR, a server error its own code.
     */
    static void send(IBankAnalyticsManager analytics, String method, String path, JSONObject body, final ResponseCallback callback) {
        ApiClient client;
        try {
            // A null analytics manager builds the client with a null visit id rather than failing.
            String storVisitId = analytics != null ? analytics.getStorVisitId() : null;
            client = RalnevanImpl.getInstance().newClientFactory(storVisitId).newClient(RequestSender.SIGNED);
        } catch (InvalidCredentialsConfigurationException e) {
            // This error and the encoding error below reach the callback synchronously, before
            // send returns and before any request is made.
            callback.onError(new Error(ErrorMap.INVALID_CONFIGURATION, e));
            return;
        }
        // Every path is resolved under this base, which is built from the configured bank server
        // URL and the app key.
        client.setBaseUrl(UrlUtil.buildUrl(Ralnevan.__private.getConfig().getBankServerUrl(), Ralnevan.getInstance().getAppKey()));

        HttpRequest request = new HttpRequest();
        request.setMethod(method);
        request.setPath(path);
        // GET requests and the POSTs that have no body pass null here, so no body is sent.
        if (body != null) {
            try {
                request.setBody(new JsonRequestBody(body.toString()));
            } catch (UnsupportedEncodingException e) {
                callback.onError(new Error(ErrorMap.INVALID_DATA, e));
                return;
            }
        }
        Logger.debug("TransactionService", method + " " + path);
        client.send(request, new JsonResponseHandler(client) {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // ResponseCallback.onSuccess may throw JSONException while it reads the
                    // answer; the exception is caught here and reported as PARSE_ERROR, so
                    // implementations can read keys without checking them first.
                    callback.onSuccess(json);
                } catch (JSONException e) {
                    callback.onError(new Error(ErrorMap.PARSE_ERROR, e));
                }
            }

            @Override
            public void onError(Error error, JSONObject json) {
                Logger.debug("TransactionService", "bank error " + error.getCode() + ": " + error.getDescription());
                // The server's error goes on unchanged, keeping its own code; the JSON body that
                // came with it is dropped.
                callback.onError(error);
            }

            @Override
            public void onNetworkFailure(Throwable error, String content) {
                // The returned content is dropped; only the throwable goes into the
                // NETWORK_UNAVAILABLE error.
                callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
            }
        });
    }
}
