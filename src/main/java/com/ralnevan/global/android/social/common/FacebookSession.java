package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook session operations used by the Ralnevan SDK.
 */
@PrivateAPI
public interface FacebookSession {

    /**
     * Starts the Facebook session for the given activity.
     */
    void startSession(Activity activity);

    /**
     * Starts Facebook authorisation from the given activity with the given request code.
     */
    void startFacebookAuth(FacebookInitActivity activity, int requestCode);

    /**
     * Passes an activity result on to the Facebook session.
     * 
     * @param activity
     *            - the activity calling this method
     * @param requestCode
     *            - the request code
     * @param resultCode
     *            - the result code
     * @param data
     *            - the intent data
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * Logs in to Facebook
     * 
     * @param activity
     *            - the activity calling this method
     * @param callback
     *            - callback invoked when the login is completed
     */
    public void loginToFacebook(Activity activity, ILoginToFacebookCallback callback);

    /**
     * Displays a share dialog
     * 
     * @param activity
     *            - the activity calling this method
     * @param callback
     *            - callback invoked when the attempt to share is completed
     */
    void showShareDialog(Activity activity, IShowShareDialogCallback callback);

    /**
     * Displays a requests dialog
     * 
     * @param activity
     *            - the activity calling this method
     * @param message
     *            - pre-filled message of the request
     * @param callback
     *            - callback invoked when the display of the requests dialog is acknowledged
     */
    void showRequestsDialog(Activity activity, String message, Bundle dataObj, IShowRequestsDialogCallback callback);

    /**
     * Displays invite dialog
     * 
     * @param activity
     *            - the activity calling this method
     * @param recipient
     *            - the Facebook id of the friend whose wall the invite is posted to
     * @param callback
     *            - callback invoked when the display of the invite dialog is acknowledged
     */
    void showInviteDialog(Activity activity, String recipient, IShowInviteDialogCallback callback);

    /**
     * Revokes the user's permissions from the app
     */
    void revokePermissions(Context context, IRevokePermissionsCallback callback);

    /**
     * Requests the details of the current Facebook user.
     * 
     * @param callback
     *            - callback invoked with the user's Facebook details
     */
    void getUserDetails(Auth.IGetFacebookUserDetailsCallback callback);

    /**
     * Requests the Facebook detail status of the current user.
     * 
     * @param callback
     *            - callback invoked with the result
     */
    void getUserDetailStatus(Auth.IGetFacebookUserDetailStatusCallback callback);

    /**
     * Fetches one page of the user's Facebook friends, starting at offset and returning at most
     * limit users.
     */
    void getFriends(Activity activity, int offset, int limit, IGetFriendsCallback callback);
    
    /**
     * Upgrades a guest user to a user linked with Facebook.
     */
    void upgradeGuestUserWithFacebook(String gamertag, String email, String socialId, String firstName, 
            String lastName, String birthday, int optIn, Auth.IUpgradeGuestUserWithFacebookCallback callback);

    /**
     * Makes a Facebook graph request.
     * 
     * @param tailPath
     *      The tail path of a graph request, this can include any GET attributes
     * @param callback
     *      The callback object
     */
    void request(String tailPath, FBRequestResult callback);

    /**
     * Makes a Facebook graph request with the given parameters and HTTP method.
     * 
     * @param tailPath
     *      The tail path of a graph request
     * @param dataObj
     *      The request parameters
     * @param method
     *      The HTTP method of the request
     * @param callback
     *      The callback object
     */
    void request(String tailPath, Bundle dataObj, HttpMethod method, FBRequestResult callback);

    /**
     * Checks whether the current session is valid
     */
    void isSessionValid(IIsSessionValidCallback isSessionValidCallback);

    /**
     * Logs in to Ralnevan with the current Facebook account.
     * 
     * @param callback
     *            - the callback method called when this request is complete, contains the credentials and the cookies in
     *            the callback
     */
    void loginToRalnevanWithFacebook(ILoginToRalnevanWithFacebookCallback callback);

    /**
     * Logs the user out in Facebook
     * 
     * @param logout
     *      The callback object
     */
    void logout(ILogoutCallback logout);

    /**
     * Links the current Ralnevan user to the Facebook account with the given ID; the user takes the
     * given first and last name.
     */
    public void linkCurrentUserToFacebook(String socialId, String firstName, String lastName,
                                   ILinkCurrentUserToCurrentFacebookAccountCallback callback);

    /**
     * Registers a new Ralnevan user tied to the given Facebook ID and the session's token. The
     * birthday is given as month/day/year.
     */
    public void registerUserWithFacebook(String gamertag, String email, String socialId, String firstName,
                                         String lastName, String birthday,
                                         boolean optIn, Ralnevan.__private.IRegisterUserWithFacebookCallback callback);

    /**
     * Callback template for the login to Facebook operation
     */
    @PrivateAPI
    public interface ILoginToFacebookCallback {
        /**
         * Callback method for the login to facebook method
         * 
         * @param status
         *            - the status of the call
         * @param error
         *            - the error of the call, if any
         */
        void onComplete(CancelableAPIStatus status, Error error);
    }

    /**
     * Success and failure come through separate methods. onComplete carries the session data,
     * credentials and cookies needed to set up the Ralnevan session, and onError carries only the
     * error and the raw response.
     */
    @PrivateAPI
    public interface ILoginToRalnevanWithFacebookCallback
    {
        public void onComplete(CancelableAPIStatus status, Error error, JSONObject response, SessionData sessionData, Credentials cred,
                CookieStore cookie);
        void onError(Error error, JSONObject response);
    }

    /**
     * Callback template for Result of Facebook requests
     */
    @PrivateAPI
    public interface FBRequestResult {
        /**
         * Callback for successful request that doesn't return anything
         */
        public void onSuccess();

        /**
         * Callback for error of any requests
         * 
         * @param error
         *      The error for the request
         */
        public void onError(Error error);

        /**
         * Callback for result of a Facebook graph request, which will be returned as a JSONObject
         * 
         * @param result
         *      The result returned by the graph request
         */
        public void onResult(JSONObject result);
    }

    /**
     * Callback template for Result of Facebook queries
     */
    @PrivateAPI
    public interface FBQueryRequestResult {
        /**
         * Callback for error of any requests
         * 
         * @param error
         *      The error for the request
         */
        public void onError(Error error);

        /**
         * Callback for result of a Facebook query, which will be returned as a JSONArray.
         * 
         * @param result
         *      The result of the query
         */
        public void onResult(JSONArray result);
    }

    /**
     * Reports whether linking the Ralnevan user to the Facebook account succeeded.
     */
    @PrivateAPI
    public interface ILinkCurrentUserToCurrentFacebookAccountCallback
    {
        public void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Callback template for the logout operation
     */
    @PrivateAPI
    public interface ILogoutCallback {
        /**
         * Callback method for the logout method
         */
        public void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Callback template for the session validation check
     *
     */
    @PrivateAPI
    public interface IIsSessionValidCallback {
        /**
         * Callback method for the session validation check
         * 
         * @param status
         *            - the status of the call
         */
        void onComplete(SimpleAPIStatus status, boolean isValid);
    }

    /**
     * The JSON response is passed along with the status and any error.
     */
    @PrivateAPI
    public interface IRevokePermissionsCallback {
        /**
         * Callback method for the revoke permissions method
         * 
         * @param status
         *            - the status of the call
         */
        void onComplete(CancelableAPIStatus status, JSONObject json, Error error);
    }

    /**
     * Callback template for the show requests dialog method
     * 
     */
    @PrivateAPI
    public interface IShowRequestsDialogCallback {
        /**
         * Callback method for the show requests dialog method
         * 
         * @param status
         *            - the result of the dialog interaction
         * 
         * @param error
         *            - the error that was returned, if any
         */
        void onComplete(CancelableAPIStatus status, Error error);
    }

    /**
     * Callback template for the show invite dialog method
     * 
     */
    @PrivateAPI
    public interface IShowInviteDialogCallback {
        /**
         * Callback method for the show invite dialog method
         * 
         * @param status
         *            - the result of the dialog interaction
         * 
         * @param error
         *            - the error that was returned, if any
         */
        void onComplete(CancelableAPIStatus status, Error error);
    }

    /**
     * Callback template for the show share dialog method
     * 
     */
    @PrivateAPI
    public interface IShowShareDialogCallback {
        /**
         * Callback method for the show share dialog method
         * 
         * @param status
         *            - the result of the dialog interaction
         * 
         * @param error
         *            - the error that was returned, if any
         */
        void onComplete(CancelableAPIStatus status, Error error);
    }
    
    /**
     * Callback template for the get friends method
     * 
     */
    @PrivateAPI
    public interface IGetFriendsCallback {
        /**
         * Callback method for the get friends method
         * 
         * @param status
         *            - the result of the request
         * 
         * @param error
         *            - the error that was returned, if any
         *            
         * @param list
         *            - the list of friends as FacebookUsers
         */
        void onComplete(SimpleAPIStatus status, Error error, List<FacebookUser> list);
    }
}
