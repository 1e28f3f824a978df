/*
 * Updates the signed-in user's account through signed PUT requests to the users endpoint, then
 * copies the accepted values into the session's MBUUser and reports through a callback. The avatar
 * flow opens a picker activity, waits for a local broadcast carrying a file path, uploads that
 * file to the avatar upload URL, and then PUTs the resulting URL as the user's badge id. Every
 * callback receives either an Error with a null result, or a null error with the result. The
 * session user must be an MBUUser. Failing to create a signed client is reported as
 * RALNEVAN_NOT_INITIALIZED in the profile and settings paths and as NETWORK_UNAVAILABLE in the
 * avatar upload step.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.ImageUploader;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.RequestSender;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;
import com.ralnevan.ww.android.network.util.UrlSigner;

import java.io.File;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class USUserSettings {
	protected final static String TAG = null;

	/**
	 * Receives either an error with a null URL, or a null error with the avatar value that was
	 * finally stored.
	 */
	public interface UrlCallback {
		void onComplete(Error error, String url);
	}

	/**
	 * The receiver is registered right after the picker is launched and removes itself on the
	 * first matching broadcast, so each call handles one pick. Two calls made before a result
	 * leave two receivers, and both react to the next broadcast.
	 */
	public static void showAvatarPicker(final Activity activity, final UrlCallback callback) {		
		USAvatarPickerActivity.openAvatarPicker(activity);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
				// The picked local path serves both as the file to upload and as the fallback
				// badge value.
				final String url = intent.getStringExtra("RESULT_EXTRA_URL");
				JsonResponseHandler handler = new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						// A reply that is not JSON is taken as the uploaded image's URL and stored
						// as is. A reply beginning with "{" falls back to the local path.
						final String finalUrl;
						// A JSON body instead of a URL: use the picked path and clear the stored badge.
						if (response.startsWith("{")){
							MBUUser user = (MBUUser) Ralnevan.__private.getSession().getUser();
							user.setBadgeId("");
							finalUrl = url;
						} else {
							finalUrl = response;
						}
						// Second request: the chosen value is saved as the user's badge id.
						try {
							final MBUUser user = (MBUUser) Ralnevan.__private.getSession().getUser();
							final RequestSender client = Ralnevan.__private.getClientFactory().create(RequestSender.SIGNED);
							client.setBaseUrl(UrlSigner.getUsersUrl(Ralnevan.__private.getConfig().getEnvironment(), Ralnevan.getInstance().getAppKey()));
							
							HttpRequest request = new HttpRequest();
							request.setMethod("PUT");
							request.setPath("/" + user.getId());
				
							RequestParams params = new RequestParams();
							
							params.put(MBUUser.Field.BADGE_ID.getKey(), finalUrl);
							request.setBody(params);
							
							client.send(request, new JsonResponseHandler() {
								
								@Override
								public void onSuccess(JSONObject json) {
									Logger.debug("RalnevanJsonHttpResponseHandler", "Success! Response: " + json.toString());
									
									// The session copy changes only after the server accepts the
									// PUT, so a failed save leaves the local badge as it was.
									user.setBadgeId(finalUrl);

									callback.onComplete(null, finalUrl);
								}
								
								@Override
								public void onSuccess(JSONArray jsonArray) {
									callback.onComplete(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
								}
								
								@Override
								public void onFailure(Error e, JSONObject errorResponse) {
									callback.onComplete(e, null);
								}
								
								@Override
								public void onFailure(Throwable e) {
									super.onFailure(e);
									callback.onComplete(new Error(ErrorMap.NETWORK_UNAVAILABLE), null);
								}
							});
							
						} catch (InvalidCredentialsConfigurationException e) {
							e.printStackTrace();
							callback.onComplete(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
						}
					}

					// When the upload reply arrives as a parsed JSON object, the picked path is
					// returned directly and no badge PUT is sent.
					@Override
					public void onSuccess(JSONObject response) {
						callback.onComplete(null, url);
					}

					@Override
					public void onFailure(Throwable t) {
						callback.onComplete(new Error(ErrorMap.NETWORK_UNAVAILABLE, t), null);
					}

					@Override
					public void onFailure(Error e, JSONObject json) {
						callback.onComplete(e, null);
					}
				};

				// First request: upload the picked file to the avatar endpoint under the current
				// user's id; the handler above then drives the badge update.
				try {
					
					RequestSender client = Ralnevan.__private.getClientFactory().create(RequestSender.SIGNED);
					client.setBaseUrl(UrlSigner.getAvatarUploadUrl(Ralnevan.__private.getConfig().getEnvironment(), Ralnevan.getInstance().getAppKey()));
					File file = new File(url);
					ImageUploader uploader = new ImageUploader(client, Ralnevan.__private.getSession().getUser().getId(), file, handler);
					// Files under the app's private files directory use the no-argument upload;
					// any other path passes the handler again.
					if (!url.startsWith(activity.getFilesDir().getAbsolutePath())) {
						uploader.upload(handler);
					} else {
						uploader.upload();
					}
					
				} catch (InvalidCredentialsConfigurationException e) {
					callback.onComplete(new Error(ErrorMap.NETWORK_UNAVAILABLE, e), null);
				}
			}
			
		}, new IntentFilter("ACTION_SHOW_AVATAR_PICKER"));
	}
	
	public interface ISaveAccountProfileCallback extends Serializable {
		public void onComplete(Error error, User u);
	}

	/**
	 * A null name or about-me field is sent as an empty string, so the server clears that field.
	 * For example, lastName null is sent as "".
	 */
	public static void saveAccountProfile(final String firstName, final String lastName, final String aboutMe, ISaveAccountProfileCallback callback) {
		try {
			final MBUUser user = (MBUUser) Ralnevan.__private.getSession().getUser();
			final RequestSender client = Ralnevan.__private.getClientFactory().create(RequestSender.SIGNED);
			client.setBaseUrl(UrlSigner.getUsersUrl(Ralnevan.__private.getConfig().getEnvironment(), Ralnevan.getInstance().getAppKey()));
			
			HttpRequest request = new HttpRequest();
			request.setMethod("PUT");
			request.setPath("/" + user.getId());

			RequestParams params = new RequestParams();

			params.put(MBUUser.Field.FIRST_NAME.getKey(), firstName == null ? "" : firstName);
			params.put(MBUUser.Field.LAST_NAME.getKey(), lastName == null ? "" : lastName);
			params.put(MBUUser.Field.ABOUT_ME.getKey(), aboutMe == null ? "" : aboutMe);
			request.setBody(params);
			
			client.send(request, new JsonResponseHandler() {
				
				@Override
				public void onSuccess(JSONObject jsonObject) {

					Logger.debug("RalnevanJsonHttpResponseHandler", "Success! Response: " + jsonObject.toString());
					
					// The session copy gets the raw arguments, so a field sent as "" stays null
					// locally.
					user.setAboutMe(aboutMe);
					user.setFirstName(firstName);
					user.setLastName(lastName);

					callback.onComplete(null, user);
				}
				
				@Override
				public void onSuccess(JSONArray jsonArray) {
					callback.onComplete(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
				}
				
				@Override
				public void onFailure(Error e, JSONObject errorResponse) {
					callback.onComplete(e, null);
				}
				
				@Override
				public void onFailure(Throwable e) {
					callback.onComplete(new Error(ErrorMap.NETWORK_UNAVAILABLE), null);
				}
			});
			
		} catch (InvalidCredentialsConfigurationException e) {
			Logger.error(TAG, "Invalid credentials creating client");
			callback.onComplete(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
		}
	}
	
	public interface ISaveAccountSettingsCallback extends Serializable {
		public void onComplete(Error error, User u);
	}

	public static void saveAccountSettings(final String email, final String password, final boolean optIn, final ISaveAccountSettingsCallback callback) {
		// The cast runs before the try block, so it is not covered by the credentials catch below.
		final MBUUser user = (MBUUser) Ralnevan.__private.getSession().getUser();

		try {
			
			RequestSender client = Ralnevan.__private.getClientFactory().create(RequestSender.SIGNED);
			client.setBaseUrl(UrlSigner.getUsersUrl(Ralnevan.__private.getConfig().getEnvironment(), Ralnevan.getInstance().getAppKey()));
			
			HttpRequest request = new HttpRequest();
			request.setMethod("PUT");
			request.setPath("/" + user.getId());
				
			RequestParams params = new RequestParams();
			// Only send the e-mail when it differs from the current one
			if (email != null && email.length() > 0 && !email.equals(user.getEmail())) {
				params.put("email", email == null ? "" : email);
			}
			// Opt-in is always sent, as "true" or "false", even when nothing else changed.
			params.put("opt_in", String.valueOf(optIn));
			// A password is sent only when non-empty, and it is repeated as its own confirmation.
			if (password != null && password.length() > 0) {
				params.put("password", password);
				params.put("password_confirmation", password);
			}
			request.setBody(params);
			
			Logger.debug(TAG, "Sending account settings request");
			
			client.send(request, new JsonResponseHandler() {
				@Override
				public void onSuccess(JSONObject jsonObject) {
					// The local fields take the arguments as given. A null or unchanged email, or
					// an empty password, is still written to the session user even though it was
					// not sent.
					user.setEmail(email);
					user.setOptIn(optIn);
					user.setPassword(password);
					callback.onComplete(null, user);
				}
				
				@Override
				public void onSuccess(JSONArray jsonArray) {
					callback.onComplete(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
				}
				
				@Override
				public void onFailure(Error e, JSONObject errorResponse) {
					callback.onComplete(e, null);
				}
				
				@Override
				public void onFailure(Throwable throwable, String tag) {
					callback.onComplete(new Error(ErrorMap.NETWORK_UNAVAILABLE), null);
				}
			});

		} catch (InvalidCredentialsConfigurationException e) {
			callback.onComplete(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
		}
	}
}
