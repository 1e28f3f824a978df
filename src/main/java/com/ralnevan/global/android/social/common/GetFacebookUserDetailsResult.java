/*
 * Adapts a Facebook request result to the user-details callback. A JSON result becomes a success
 * that carries the user JSON after it passes through massageUserJson, and an error passes through
 * unchanged.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONObject;

final class GetFacebookUserDetailsResult implements FacebookSession.FBRequestResult
{
    final Auth.IGetFacebookUserDetailsCallback callback;
    final FacebookSessionImpl sessionImpl;
    
    GetFacebookUserDetailsResult(final FacebookSessionImpl sessionImpl, final Auth.IGetFacebookUserDetailsCallback callback) {
        this.sessionImpl = sessionImpl;
        this.callback = callback;
    }
    
    @Override
    public final void onError(final Error error) {
        this.callback.onComplete(SimpleAPIStatus.error, error, null);
    }
    
    @Override
    public final void onResult(final JSONObject jsonObject) {
        this.callback.onComplete(SimpleAPIStatus.success, null, FacebookSessionImpl.massageUserJson(jsonObject, null));
    }
    
    @Override
    public final void onSuccess() {
        // This onSuccess carries no JSON, so it is reported as an error with the Facebook-cancel
        // code, and no details are given.
        this.callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_CANCEL), null);
    }
}
