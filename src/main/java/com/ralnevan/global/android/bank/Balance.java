/*
 * Reads the logged-in user's coin balance from the bank server and hands it to the caller's
 * callback. It also asks an on-screen balance button to update itself. getCurrentBalanceDetails
 * builds a signed client and points it at the bank server URL joined with the app key and
 * "balance". Each way the request ends, whether success, server error, network failure or missing
 * setup, becomes an onComplete call.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.bank.button.BalanceButtonManager;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.RequestSender;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlUtil;

import org.json.JSONObject;

/**
 * The logged-in user's coin balance on the bank server.
 */
@PublicAPI
public class Balance {

    /**
     * On success the status is success and error is null. On any failure the status is error, the
     * balance is 0 and the three strings are null.
     */
    @PublicAPI
    public interface IGetCurrentBalanceDetailsCallback {
        void onComplete(SimpleAPIStatus status, Error error, int balance, String currencyName, String description, String pictureUrl);
    }

    /**
     * The balance with its currency's name, description and picture (GET bank/appKey/balance, signed
     * with the user's token); x is not part of the request.
     */
    public static void getCurrentBalanceDetails(int x, final IGetCurrentBalanceDetailsCallback callback) {
        try {
            ApiClient client = Ralnevan.__private.getClientFactory().newClient(RequestSender.SIGNED);
            client.setBaseUrl(UrlUtil.buildUrl(Ralnevan.__private.getConfig().getBankServerUrl(), Ralnevan.getInstance().getAppKey(), "balance"));
            client.send(new HttpRequest(), new JsonResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    // optInt and optString give 0 and an empty string for a missing field, so a
                    // reply without these fields still counts as a success.
                    callback.onComplete(SimpleAPIStatus.success, null, json.optInt("balance"), json.optString("currency_name"),
                            json.optString("description"), json.optString("picture_url"));
                }

                @Override
                public void onFailure(Error error, JSONObject json) {
                    callback.onComplete(SimpleAPIStatus.error, error, 0, null, null, null);
                }

                @Override
                public void onNetworkFailure(Throwable error, String content) {
                    // A network failure is wrapped as NETWORK_UNAVAILABLE, with the throwable kept
                    // as its cause.
                    callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE, error), 0, null, null, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            // Any call in the try block that throws this exception is reported through the
            // callback as the SDK not being initialized, rather than being thrown to the caller.
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), 0, null, null, null);
        }
    }

    /** After a credit: the balance button on show reads the balance again. */
    public static void refresh(IBankAnalyticsManager analytics) {
        // The update runs only when the button manager already exists, so with no button created
        // this call does nothing.
        if (BalanceButtonManager.isCreated()) {
            BalanceButtonManager.getInstance().update();
        }
    }
}
