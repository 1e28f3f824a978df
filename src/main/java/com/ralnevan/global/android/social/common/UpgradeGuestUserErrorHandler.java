/*
 * Handles the server reply during a guest upgrade with Facebook, keeping the profile fields and
 * password the caller supplied. Code 117 passes those fields and the callback to the session
 * impl's retry method, which then owns the result. Every other outcome ends the flow with
 * SimpleAPIStatus.error. Both success overloads are also errors, so the flow continues only on
 * that 117 failure.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.JsonResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpgradeGuestUserErrorHandler extends JsonResponseHandler
{
    final String birthday;
    final Auth.IUpgradeGuestUserWithFacebookCallback callback;
    final String country;
    final String firstName;
    final String lastName;
    final String nickname;
    /**
     * optIn stays an int and is passed to the retry unchanged.
     */
    final int optIn;
    final String password;
    final String region;
    final FacebookSessionImpl sessionImpl;
    
    UpgradeGuestUserErrorHandler(final FacebookSessionImpl sessionImpl, final Auth.IUpgradeGuestUserWithFacebookCallback callback, final String password, final int optIn, final String firstName, final String lastName, final String nickname, final String birthday, final String region, final String country) {
        this.sessionImpl = sessionImpl;
        this.callback = callback;
        this.password = password;
        this.optIn = optIn;
        this.firstName = firstName;
        this.lastName = lastName;
        this.nickname = nickname;
        this.birthday = birthday;
        this.region = region;
        this.country = country;
    }
    
    @Override
    public final void onFailure(final Error error, final JSONObject jsonObject) {
        // 117: the e-mail is not yet registered, so the upgrade can go on
        if (error.getCode() == 117) {
            FacebookSessionImpl.retryUpgradeGuestUserWithFacebook(this.sessionImpl, this.password, this.optIn, this.firstName, this.lastName, this.nickname, this.birthday, this.region, this.country, this.callback);
        }
        else {
            // Code 106 is logged as an e-mail already bound to another user. Apart from the log,
            // it is handled like any other code: the server's error goes to the callback.
            if (error.getCode() == 106) {
                Logger.error("RalnevanJsonHttpResponseHandler", "_upgradeGuestUserWithFacebook: This social account's e-mail address was already bound to another Ralnevan user.");
            }
            this.callback.onComplete(SimpleAPIStatus.error, error);
        }
    }
    
    @Override
    public final void onFailure(final Throwable error, final String content) {
        // A transport failure ignores the content and becomes NETWORK_UNAVAILABLE.
        this.callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }
    
    @Override
    public final void onSuccess(final JSONArray jsonArray) {
        Logger.error("RalnevanJsonHttpResponseHandler", "_upgradeGuestUserWithFacebook: Unexpected response.");
        // An array body is never a valid answer here, so it is reported as an unexpected server
        // response.
        this.callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
    }
    
    @Override
    public final void onSuccess(final JSONObject jsonObject) {
        Logger.error("RalnevanJsonHttpResponseHandler", "_upgradeGuestUserWithFacebook: Some unknown error from Facebook.");
        this.callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_ERROR));
    }
}
