/*
 * Handles the server reply to the final guest upgrade request. On a JSON object success it logs
 * the body and calls CommonAuth.initialize with the app context. It then copies the supplied
 * profile fields into the user object and reports success. Every other reply reports an error and
 * leaves the user untouched. The user object is changed in place, so whoever holds that reference
 * sees the new values.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.common.android.social.CommonAuth;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.JsonResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpgradeGuestUserSuccessHandler extends JsonResponseHandler
{
    final String birthday;
    final Auth.IUpgradeGuestUserWithFacebookCallback callback;
    final String firstName;
    final String lastName;
    final String nickname;
    final int optIn;
    final String region;
    final FacebookSessionImpl sessionImpl;
    final MBUUser user;
    
    UpgradeGuestUserSuccessHandler(final FacebookSessionImpl sessionImpl, final MBUUser user, final String firstName, final String lastName, final String nickname, final String region, final int optIn, final String birthday, final Auth.IUpgradeGuestUserWithFacebookCallback callback) {
        this.sessionImpl = sessionImpl;
        this.user = user;
        this.firstName = firstName;
        this.lastName = lastName;
        this.nickname = nickname;
        this.region = region;
        this.optIn = optIn;
        this.birthday = birthday;
        this.callback = callback;
    }
    
    @Override
    public final void onFailure(final Error error, final JSONObject jsonObject) {
        // The server's error is passed through as it came, with no code-specific handling.
        this.callback.onComplete(SimpleAPIStatus.error, error);
    }
    
    @Override
    public final void onFailure(final Throwable error, final String content) {
        this.callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }
    
    @Override
    public final void onSuccess(final JSONArray jsonArray) {
        // An array body is not an accepted answer, so it is reported as an unexpected server
        // response.
        this.callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
    }
    
    @Override
    public final void onSuccess(final JSONObject jsonObject) {
        Logger.debug("RalnevanJsonHttpResponseHandler", "UpgradeGuestUserWithFacebook Success: " + jsonObject.toString());
        CommonAuth.initialize(Ralnevan.__private.getContext());
        Logger.debug("RalnevanJsonHttpResponseHandler", "Deleted guest credentials.");
        this.user.setFirstName(this.firstName);
        this.user.setLastName(this.lastName);
        this.user.setNickname(this.nickname);
        this.user.setRegion(this.region);
        // Any nonzero optIn becomes true: for example, 1 or 2 both give true, and 0 gives false.
        this.user.setOptIn(this.optIn != 0);
        this.user.setBirthday(this.birthday);
        // The grade is set to the fixed value 2 on every successful upgrade.
        this.user.setGrade(2);
        // Success is reported only after all the fields are set, so the callback sees the updated
        // user.
        this.callback.onComplete(SimpleAPIStatus.success, null);
    }
}
