/*
 * Passes results from the shared login path through to a plain IOnLoginCallback, so callers that
 * only take the login result can be handed to code that delivers the richer private callback.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.common.android.social.CommonSessionHandler;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;

final class PrivateLoginAdapter implements CommonSessionHandler.IPrivateOnLoginCallback {

	public PrivateLoginAdapter(CommonSessionHandler.IOnLoginCallback callback) {
		this.callback = callback;
	}

	final CommonSessionHandler.IOnLoginCallback callback;

	@Override
	public void onPrivateLogin(
			CancelableAPIStatus status, 
			Error error,
			SessionData sessionData, 
			Credentials credentials,
			CookieStore cookieStore, 
			JSONObject jsonObject) {
		// Every argument except the raw response JSON is forwarded unchanged. Callers behind this
		// adapter therefore never see the response body, which SocialLoginTask reads on failure.
		callback.onLogin(status, error, sessionData, credentials, cookieStore);
	}

}
