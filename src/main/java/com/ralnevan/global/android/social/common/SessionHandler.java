package com.ralnevan.global.android.social.common;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonSessionHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialAccount;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.SdkHost;
import com.ralnevan.ww.android.network.ClientFactoryFactory;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.List;

@PrivateAPI
public class SessionHandler {
    private CommonSessionHandler delegate;

    public SessionHandler(Context context,
            Credentials sdkCredentials, ClientFactoryFactory clientFactoryFactory,
            SdkHost sdkHostConfiguration, String analyticsSessionId,
            String sdkVersion, List<CommonSessionHandler.IOnLoginCallback> onLoginCallbacks,
            List<CommonSessionHandler.IOnLogoutCallback> onLogoutCallbacks) throws InvalidConfigurationException {

        // Any InvalidConfigurationException from building the delegate propagates out of this
        // constructor, so no half-built handler is returned.
        delegate = new CommonSessionHandler(context, sdkCredentials, clientFactoryFactory, sdkHostConfiguration,
                analyticsSessionId, sdkVersion, onLoginCallbacks, onLogoutCallbacks);
    }

    public void loginWithUsernameAndPassword(String username, String password, final ILoginWithUsernameAndPasswordCallback callback) {
        delegate.loginWithUsernameAndPassword(username, password, callback);
    }

    /**
     * The secret and extendedInformation arguments are not passed to the delegate; only the
     * social account, the e-mail address and callback are.
     */
    public void loginWithSocialAccount(SocialAccount socialAccount, String email, String secret, String extendedInformation, final ILoginWithSocialAccountCallback callback) {
        delegate.loginWithSocialAccount(socialAccount, email, callback);
    }

    public void forgotPassword(String email, IForgotPasswordCallback callback) {
        delegate.requestPasswordReset(email, callback);
    }

    public void logout() {
        delegate.logout();
    }

    public void registerNewUser(MBUUser user, IRegisterNewUserCallback callback) {
        delegate.registerNewUser(user, callback);
    }

    public void registerNewUserWithSocialAccount(MBUUser user, SocialAccount socialAccount,
            IRegisterNewUserWithSocialAccountCallback callback) {
        delegate.registerNewUserWithSocialAccount(user, socialAccount, callback);
    }

    public void registerNewGuestUser(IRegisterNewGuestUserCallback callback) {
        delegate.registerNewGuestUser(callback);
    }

    public void loginWithExistingSession(final ILoginWithExistingSessionCallback callback) {
        delegate.loginWithExistingSession(callback);
    }

    /**
     * The InvalidCredentialsConfigurationException is thrown by the delegate and passes through
     * here without being handled.
     */
    public void validateGamerTag(String gamerTag,
            IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler onValidateGamerTagResponseHandler) throws InvalidCredentialsConfigurationException {
        delegate.validateGamerTag(gamerTag, onValidateGamerTagResponseHandler);
    }

    public void validateEmail(String email, IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler onValidateEmailResponseHandler) throws InvalidCredentialsConfigurationException {
        delegate.validateEmail(email, onValidateEmailResponseHandler);
    }

    /**
     * The callback interface to respond to logout events.
     */
    @PrivateAPI
    public interface IOnLogoutCallback extends CommonSessionHandler.IOnLogoutCallback {

    }

    /**
     * The callback interface to respond to login events.
     */
    @PrivateAPI
    public interface IOnLoginCallback extends CommonSessionHandler.IOnLoginCallback {

    }

    /**
     * The callback interface to retrieve the result of a login attempt via social account.
     *
     * @see SessionHandler#loginWithSocialAccount
     */
    @PrivateAPI
    public interface ILoginWithSocialAccountCallback extends CommonSessionHandler.ILoginWithSocialAccountCallback {

    }

    /**
     * The callback interface to retrieve the result of checking for an already existing Ralnevan session.
     *
     * @see SessionHandler#loginWithExistingSession(SessionHandler.ILoginWithExistingSessionCallback)
     */
    @PrivateAPI
    public interface ILoginWithExistingSessionCallback extends CommonSessionHandler.ILoginWithExistingSessionCallback {

    }

    /**
     * The callback interface to retrieve the result of a login attempt via username and password.
     *
     * @see SessionHandler#loginWithUsernameAndPassword
     */
    @PrivateAPI
    public interface ILoginWithUsernameAndPasswordCallback extends CommonSessionHandler.ILoginWithUsernameAndPasswordCallback {

    }

    /**
     * The callback interface to retrieve the result of a new user registration attempt.
     *
     * @see SessionHandler#registerNewUser
     */
    @PrivateAPI
    public interface IRegisterNewUserCallback extends CommonSessionHandler.IRegisterNewUserCallback {

    }

    /**
     * The callback interface to retrieve the result of new user registration via social account.
     *
     * @see SessionHandler#registerNewUserWithSocialAccount
     */
    @PrivateAPI
    public interface IRegisterNewUserWithSocialAccountCallback extends CommonSessionHandler.IRegisterNewUserWithSocialAccountCallback {

    }

    /**
     * The callback interface to retrieve the result of a new guest user registration attempt.
     *
     * @see SessionHandler#registerNewGuestUser
     */
    @PrivateAPI
    public interface IRegisterNewGuestUserCallback extends CommonSessionHandler.IRegisterNewGuestUserCallback {

    }

    /**
     * The callback interface to retrieve the result of a forgot password action.
     *
     * @see SessionHandler#forgotPassword
     */
    @PrivateAPI
    public interface IForgotPasswordCallback extends CommonSessionHandler.IForgotPasswordCallback {

    }
}
