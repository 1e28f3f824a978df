/*
 * Implements the auth operations by delegating to WWAuth for token authorization and to
 * RalnevanWebManager's web UI for the user upgrade. Each outcome is mapped onto the caller's
 * callback type. A static initializer registers one instance with Auth when the class loads.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.social.WWAuth;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import java.util.HashMap;

final public class AuthImpl extends SocialServiceBase implements AuthApi
{
    private static final String logTag = AuthImpl.class.getSimpleName();

    static
    {
        // Registration happens as a side effect of loading the class, so Auth has no
        // implementation until AuthImpl is loaded.
        Auth.register(new AuthImpl());
    }

    @Override
    public final void authorizeToken(String requestToken, final Auth.IAuthorizeTokenCallback callback)
    {
        try
        {
            // The app key here comes from Ralnevan.getInstance(), while the client factory and
            // environment come from RalnevanImpl. The verifier is relayed unchanged.
            WWAuth.authorizeToken(requestToken, RalnevanImpl.getInstance()
                    .newClientFactory(), RalnevanImpl.getInstance().getAppConfig()
                    .getEnvironment(), Ralnevan.getInstance().getAppKey(),
                    new Auth.IAuthorizeTokenCallback()
                    {
                        @Override
                        public void onComplete(SimpleAPIStatus status, Error e, String verifier)
                        {
                            callback.onComplete(status, e, verifier);
                        }
                    });
        }
        catch (InvalidParameterException e1)
        {
            // Only an InvalidParameterException is caught. The caller then gets status error with
            // a null verifier.
            Error e = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e1);
            Logger.error(logTag,
                    e.getDescription(), e);
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    @Override
    public final void upgradeUser(final Activity activity, final Auth.IExecuteUserUpgradeCallback callback)
    {
        // The initialization check comes before any UI is opened. An uninitialized SDK reports
        // RALNEVAN_NOT_INITIALIZED at once, without showing a screen.
        if (!Ralnevan.isInitialized())
        {
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
        else
        {
            RalnevanWebManager.show(activity, RalnevanWebManager.Action.USER_UPGRADE, null, new RalnevanWebManager.StatusCallback()
            {
                @Override
                public void onStatus(DismissableAPIStatus status, Error e, HashMap<String, String> result)
                {
                    // Maps the web-UI result to the cancelable status: dismiss becomes cancel,
                    // error passes e through, and success carries a null error. A status other
                    // than these three leads to no callback.
                    if (status == DismissableAPIStatus.dismiss)
                    {
                        callback.onComplete(CancelableAPIStatus.cancel, null);
                    }
                    else if (status == DismissableAPIStatus.error)
                    {
                        callback.onComplete(CancelableAPIStatus.error, e);
                    }
                    else if (status == DismissableAPIStatus.success)
                    {
                        callback.onComplete(CancelableAPIStatus.success, null);
                    }
                }
            });
        }
    }
}
