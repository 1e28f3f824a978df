package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PrivateAPI;

@PrivateAPI
public class FacebookSessionRalnevanInterface {
    /**
     * The Activity is passed through unchanged to the session, which needs it for the login flow;
     * the callback receives the result.
     */
    public static void loginToFacebook(Activity activity, ILoginToFacebookCallback callback) {
        FacebookSession session = FacebookSessionSingleton.getInstance();
        session.loginToFacebook(activity, callback);
    }

    public static void showShareDialog(Activity activity, IShowShareDialogCallback callback) {
        FacebookSession session = FacebookSessionSingleton.getInstance();
        session.showShareDialog(activity, callback);
    }

    /**
     * The recipient is forwarded as given; no null or empty check happens here.
     */
    public static void showInviteDialog(Activity activity, String recipient, IShowInviteDialogCallback callback) {
        FacebookSession session = FacebookSessionSingleton.getInstance();
        session.showInviteDialog(activity, recipient, callback);
    }

    public static void isSessionValid(IIsSessionValidCallback callback) {
        FacebookSession session = FacebookSessionSingleton.getInstance();
        session.isSessionValid(callback);
    }

    /**
     * The Facebook id and the names are forwarded unchecked, and the session method called is
     * linkCurrentUserToFacebook.
     */
    public static void linkCurrentUserToFacebookAccount(String socialId, String firstName, String lastName, ILinkCurrentUserToCurrentFacebookAccountCallback callback) {
        FacebookSession session = FacebookSessionSingleton.getInstance();
        session.linkCurrentUserToFacebook(socialId, firstName, lastName, callback);
    }

    /**
     * Page and pageSize are passed through without range checks, so any validation belongs to the
     * session implementation.
     */
    public static void getFriends(Activity activity, int page, int pageSize, IGetFriendsCallback callback) {
        FacebookSession session = FacebookSessionSingleton.getInstance();
        session.getFriends(activity, page, pageSize, callback);
    }

    /**
     * The callback interface to retrieve the result of a login to Facebook.
     */
    public interface ILoginToFacebookCallback extends FacebookSession.ILoginToFacebookCallback {

    }

    /**
     * The callback interface to retrieve the result of a shown share dialog.
     */
    public interface IShowShareDialogCallback extends FacebookSession.IShowShareDialogCallback {

    }

    /**
     * The callback interface to retrieve the result of a shown invite dialog.
     */
    public interface IShowInviteDialogCallback extends FacebookSession.IShowInviteDialogCallback {

    }

    /**
     * The callback interface to retrieve info regarding the session's validity.
     */
    public interface IIsSessionValidCallback extends FacebookSession.IIsSessionValidCallback  {

    }

    /**
     * The callback interface to retrieve the result of linking the currently logged in Ralnevan User to a given Facebook
     * user.
     */
    public interface ILinkCurrentUserToCurrentFacebookAccountCallback extends FacebookSession.ILinkCurrentUserToCurrentFacebookAccountCallback  {

    }

    /**
     * The callback interface to retrieve a page of Facebook friends.
     */
    public interface IGetFriendsCallback extends FacebookSession.IGetFriendsCallback{

    }
}
