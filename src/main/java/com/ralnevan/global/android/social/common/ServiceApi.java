/*
 * Declares the service operations that ServiceImpl provides. They cover login and logout flows,
 * balance details, web screens (community, profile, bank), an on-screen balance button and a
 * toast. Results come back through Service callback types.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.global.android.data.User;

import java.util.List;

public interface ServiceApi
{

    public abstract void login(Activity activity, Service.IExecuteLoginCallback callback);

    /**
     * ServiceImpl pairs keys and values by index into request parameters, so the two lists should
     * line up.
     */
    public abstract void loginWithParams(Activity activity, List<String> keys, List<String> values,
            Service.IExecuteLoginWithParamsCallback callback);

    public abstract void logout(Activity activity, Service.IExecuteLogoutCallback callback);

    public abstract void getCurrentBalanceDetails(int x,
            Service.IGetCurrentBalanceDetailsCallback callback);

    public abstract void showCommunity(Activity activity);

    public abstract void showProfile(Activity activity, User user);

    public abstract void showBank(Activity activity);

    public abstract void hideBalanceButton(Activity activity);

    public abstract void showBalanceButton(final Activity activity, final int x, final int y,
            int width, int height, final Service.IShowBalanceButtonCallback callback);

    public abstract void hideToast(final Activity activity);

    public abstract void showToast(final Activity activity, final Service.Gravity gravity, final String message);

    /**
     * ServiceImpl clamps x and y to the screen size before creating the button.
     */
    public abstract void getBalanceButton(Activity activity, int x, int y,
            final Service.IGetBalanceButtonCallback callback);

}
