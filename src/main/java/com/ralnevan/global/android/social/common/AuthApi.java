/*
 * Declares two callback-based auth operations: a user upgrade started from an Activity, and
 * authorization of a request token.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

public interface AuthApi
{
    public void upgradeUser(Activity activity, Auth.IExecuteUserUpgradeCallback callback);

    public void authorizeToken(String requestToken, Auth.IAuthorizeTokenCallback callback);
}
