/*
 * Receives a Facebook request outcome and turns it into a guest-user status for the callback. On a
 * JSON result it checks the active session's access token, then the Facebook id, then the e-mail.
 * It answers error with MISSING_DATA at the first one that is absent or empty. Only when all three
 * are present does it POST them, with device parameters, to a signed social e-mail check URL. The
 * server's answer is read from failure codes, and both success overloads end in an error. Each
 * branch ends in one callback call, directly or through the response handler.
 */
package com.ralnevan.global.android.social.common;

import com.facebook.Session;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.RequestSender;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;
import com.ralnevan.ww.android.network.util.UrlSigner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * After Facebook details are fetched, asks the Ralnevan server whether the Facebook e-mail is
 * already registered. It maps the answer to a guest-user status.
 */
final class GetUserDetailStatusResult implements FacebookSession.FBRequestResult
{
    final Auth.IGetFacebookUserDetailStatusCallback callback;
    final FacebookSessionImpl sessionImpl;
    
    GetUserDetailStatusResult(final FacebookSessionImpl sessionImpl, final Auth.IGetFacebookUserDetailStatusCallback callback) {
        this.sessionImpl = sessionImpl;
        this.callback = callback;
    }
    
    @Override
    public final void onError(final Error error) {
        this.callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, error, null);
    }
    
    @Override
    public final void onResult(final JSONObject jsonObject) {
        // optString with a null fallback yields null when a key is absent, so the checks below
        // test for null and for an empty string alike.
        final String facebookId = jsonObject.optString("id", null);
        final String email = jsonObject.optString("email", null);
        // The token comes from the globally active Facebook session, not from the JSON. It is
        // checked before the id and the e-mail, so a missing token wins even when the other fields
        // are also missing.
        final String accessToken = Session.getActiveSession().getAccessToken();
        if (accessToken == null || accessToken.length() <= 0) {
            Logger.error("FacebookSession", "_upgradeGuestUserWithFacebook: No Facebook access token.");
            this.callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        if (facebookId == null || facebookId.length() <= 0) {
            Logger.error("FacebookSession", "_upgradeGuestUserWithFacebook: No Facebook Id.");
            this.callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, new Error(ErrorMap.MISSING_DATA), null);
            return;
        }
        // When an e-mail is present, a server request is made and the method returns right after
        // it. Only an absent or empty e-mail falls through to the MISSING_DATA error at the end.
        if (email != null && email.length() > 0) {
            try {
                // The client is created as SIGNED, and its URL is built from the server config
                // base URL and the app key. A credentials configuration failure here is caught
                // below and reported as not initialized.
                final RequestSender sender = Ralnevan.__private.getClientFactory().newClient(RequestSender.SIGNED);
                sender.setBaseUrl(UrlSigner.getSocialEmailCheckUrl(Ralnevan.__private.getServerConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey()));
                final HttpRequest httpRequest = new HttpRequest();
                httpRequest.setMethod("POST");
                final RequestParams requestParams = new RequestParams();
                // Device parameters go in first. The body then carries the e-mail, the token, the
                // id and the fixed social type facebook.
                FacebookSessionImpl.addDeviceParams(requestParams);
                requestParams.put("email", email);
                requestParams.put("social_token", accessToken);
                requestParams.put("social_id", facebookId);
                requestParams.put("social_type", "facebook");
                httpRequest.setBody(requestParams);
                // The handler answers later. It captures the original Facebook JSON so that the
                // details can be handed on for the two recognised codes.
                sender.send(httpRequest, new JsonResponseHandler() {
                    @Override
                    public final void onFailure(final Error error, final JSONObject responseJson) {
                        // 106: e-mail already taken by a Ralnevan user; 117: e-mail not yet registered
                        switch (error.getCode()) {
                            case 106: {
                                GetUserDetailStatusResult.this.callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.takenEmailAddress, null, FacebookSessionImpl.massageUserJson(jsonObject, null));
                                break;
                            }
                            case 117: {
                                GetUserDetailStatusResult.this.callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.newEmailAddress, null, FacebookSessionImpl.massageUserJson(jsonObject, null));
                                break;
                            }
                            // Any other code passes the server's error through, with no user
                            // details.
                            default: {
                                GetUserDetailStatusResult.this.callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, error, null);
                                break;
                            }
                        }
                    }
                    
                    @Override
                    public final void onFailure(final Throwable error, final String content) {
                        // A transport failure ignores the content and is reported as network
                        // unavailable.
                        GetUserDetailStatusResult.this.callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE), null);
                    }
                    
                    @Override
                    public final void onSuccess(final JSONArray jsonArray) {
                        Logger.error("RalnevanJsonHttpResponseHandler", "_getInitialFBUserInfoForCheckGuestUserFacebookStatus: Unexpected response.");
                        GetUserDetailStatusResult.this.callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
                    }
                    
                    @Override
                    public final void onSuccess(final JSONObject responseJson) {
                        // A plain success body is also an error, because the status is read only
                        // from codes 106 and 117.
                        Logger.error("RalnevanJsonHttpResponseHandler", "_getInitialFBUserInfoForCheckGuestUserFacebookStatus: Some unknown error from Facebook.");
                        GetUserDetailStatusResult.this.callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, new Error(ErrorMap.FACEBOOK_ERROR), null);
                    }
                });
            }
            catch (InvalidCredentialsConfigurationException ex) {
                Logger.warn("FacebookSession", "_upgradeGuestUserWithFacebook: Invalid Credentials configuration.", ex);
                this.callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex), null);
            }
            // This return keeps the no-e-mail error below from also being sent after the request
            // path.
            return;
        }
        Logger.error("FacebookSession", "_upgradeGuestUserWithFacebook: No e-mail address from Facebook.");
        this.callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, new Error(ErrorMap.MISSING_DATA), null);
    }
    
    @Override
    public final void onSuccess() {
        // A bare onSuccess carries no user data. It maps to the cancelled status with neither an
        // error nor details.
        this.callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.cancelled, null, null);
    }
}
