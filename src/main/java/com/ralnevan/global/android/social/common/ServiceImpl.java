/*
 * Implements the service operations. Login and logout open RalnevanWebManager web screens and
 * translate their statuses into the caller's callback type. Balance details are delegated to
 * Balance. The balance button and toast are shown or hidden through lazily created singleton
 * managers, always on the Activity's UI thread. A static initializer registers one instance with
 * Service when the class loads.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.bank.button.BalanceButtonManager;
import com.ralnevan.ww.android.bank.button.WWBalanceButton;
import com.ralnevan.ww.android.social.toast.ToastManager;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import java.util.HashMap;
import java.util.List;

@PrivateAPI
public final class ServiceImpl extends SocialServiceBase implements ServiceApi
{
    public static final int REQUEST_CODE_BASE = 11000;

    static
    {
        // Service has no implementation until this class is loaded.
        Service.register(new ServiceImpl());
    }

    @Override
    public final void login(final Activity activity, final Service.IExecuteLoginCallback callback)
    {
        // An uninitialized SDK reports RALNEVAN_NOT_INITIALIZED without opening the login screen.
        if (!Ralnevan.isInitialized())
        {
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
        else
        {
            RalnevanWebManager.show(activity, RalnevanWebManager.Action.LOGIN, null, new RalnevanWebManager.StatusCallback()
            {
                @Override
                public void onStatus(DismissableAPIStatus status, Error e, HashMap<String, String> result)
                {
                    // Maps dismiss to cancel, error to error with e, and success to success with a
                    // null error. Any other status produces no callback.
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

    @Override
    public final void loginWithParams(final Activity activity, List<String> keys, List<String> values, final Service.IExecuteLoginWithParamsCallback callback)
    {
        if (!Ralnevan.isInitialized())
        {
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
        else
        {
            // Keys and values are paired by index, with the keys list setting the count. A shorter
            // values list throws IndexOutOfBoundsException, and a repeated key keeps its last
            // value.
            HashMap<String, String> params = new HashMap<String, String>();
            for (int i = 0; i < keys.size(); i++)
            {
                params.put(keys.get(i), values.get(i));
            }

            // Uses the same LOGIN action as login, differing only in the parameter map passed in.
            RalnevanWebManager.show(activity, RalnevanWebManager.Action.LOGIN, params, new RalnevanWebManager.StatusCallback()
            {
                @Override
                public void onStatus(DismissableAPIStatus status, Error e, HashMap<String, String> result)
                {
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

    @Override
    public final void logout(final Activity activity, final Service.IExecuteLogoutCallback callback)
    {
        if (!Ralnevan.isInitialized())
        {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
        else
        {
            RalnevanWebManager.show(activity, RalnevanWebManager.Action.LOGOUT, null, new RalnevanWebManager.StatusCallback()
            {
                @Override
                public void onStatus(DismissableAPIStatus status, Error e, HashMap<String, String> result)
                {
                    // Only error and success are mapped here. A dismiss status, which login turns
                    // into cancel, leads to no logout callback.
                    if (status == DismissableAPIStatus.error)
                    {
                        callback.onComplete(SimpleAPIStatus.error, e);
                    }
                    else if (status == DismissableAPIStatus.success)
                    {
                        callback.onComplete(SimpleAPIStatus.success, null);
                    }
                }
            });
        }
    }

    @Override
    public final void getCurrentBalanceDetails(int x, final Service.IGetCurrentBalanceDetailsCallback callback)
    {
        // Delegates to Balance and relays all six results unchanged: status, error, balance,
        // currency name, description and picture URL.
        Balance.getCurrentBalanceDetails(x, new Balance.IGetCurrentBalanceDetailsCallback()
        {
            @Override
            public void onComplete(SimpleAPIStatus status, Error e, int balance, String currencyName,
                    String description, String pictureUrl)
            {
                callback.onComplete(status, e, balance, currencyName, description, pictureUrl);
            }
        });
    }

    @Override
    public final void showCommunity(Activity activity)
    {
        // Unlike login, there is no initialization check, and the web screen's status is ignored.
        // The same holds for showProfile and showBank.
        RalnevanWebManager.show(activity, RalnevanWebManager.Action.COMMUNITY, null, new RalnevanWebManager.StatusCallback()
        {
            @Override
            public void onStatus(DismissableAPIStatus status, Error e, HashMap<String, String> result)
            {
            }
        });
    }

    @Override
    public final void showProfile(Activity activity, User user)
    {
        HashMap<String, String> params = new HashMap<String, String>();

        // A null user still sends an empty map, not null, just without a userId entry.
        if (user != null)
        {
            params.put("userId", user.getId());
        }

        RalnevanWebManager.show(activity, RalnevanWebManager.Action.PROFILE, params, new RalnevanWebManager.StatusCallback()
        {
            @Override
            public void onStatus(DismissableAPIStatus status, Error e, HashMap<String, String> result)
            {
            }
        });
    }

    @Override
    public final void showBank(Activity activity)
    {
        RalnevanWebManager.show(activity, RalnevanWebManager.Action.BANK, null, new RalnevanWebManager.StatusCallback()
        {
            @Override
            public void onStatus(DismissableAPIStatus status, Error e, HashMap<String, String> result)
            {
            }
        });
    }

    @Override
    public final void hideBalanceButton(final Activity activity)
    {
        // Manager calls are posted to the UI thread. Hiding before any button was created does
        // nothing.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (BalanceButtonManager.isCreated())
                {
                    BalanceButtonManager.getInstance().hide();
                }
            }
        });
    }

    @Override
    public final void showBalanceButton(final Activity activity, final int x, final int y, int width,
            int height, final Service.IShowBalanceButtonCallback callback)
    {
        // The button is built first. Only on success is it shown at x, y.
        getBalanceButton(activity, width, height, new Service.IGetBalanceButtonCallback()
        {
            @Override
            public void onComplete(SimpleAPIStatus status, Error e, final BalanceButton button)
            {
                if (status == SimpleAPIStatus.success)
                {
                    // The manager is created on first use, on the UI thread.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!BalanceButtonManager.isCreated())
                            {
                                BalanceButtonManager.create(activity);
                            }

                            BalanceButtonManager.getInstance().show(activity, x, y, button);
                        }
                    });
                }

                // The callback runs on every status, right after the Runnable is posted. When
                // called off the UI thread, it can therefore run before the button appears.
                callback.onComplete(status, e);
            }
        });
    }

    @Override
    public final void hideToast(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (ToastManager.isCreated())
                {
                    ToastManager.getInstance().hide();
                }
            }
        });
    }

    @Override
    public final void showToast(final Activity activity, final Service.Gravity gravity, final String message)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The toast manager is also created lazily on the UI thread, so the first
                // showToast both creates it and shows the message.
                if (!ToastManager.isCreated())
                {
                    ToastManager.create(activity);
                }

                ToastManager.getInstance().show(activity, gravity, message);
            }
        });
    }

    @Override
    public final void getBalanceButton(Activity activity, int x, int y, final Service.IGetBalanceButtonCallback callback)
    {
        // Reads the default display's size in pixels, which the clamping below uses.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Clamp the requested values to the screen size
        int xp = Math.min(metrics.widthPixels, Math.max(0, x));
        // Each coordinate is clamped to 0..screen size inclusive. On a screen 1080 pixels wide,
        // x=-20 becomes 0 and x=2000 becomes 1080.
        int yp = Math.min(metrics.heightPixels, Math.max(0, y));

        String accessToken = RalnevanImpl.getCredentials().getOAuth2Token();
        // A null or empty OAuth2 token yields UNAUTHORIZED with a null button. The clamping above
        // still runs first.
        if (accessToken == null || "".equals(accessToken))
        {
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.UNAUTHORIZED), null);
        }
        else
        {
            // The button is created and initialized on the calling thread, and the callback is
            // invoked synchronously before this method returns.
            WWBalanceButton button = new WWBalanceButton(activity);
            button.initialize(xp, yp);
            callback.onComplete(SimpleAPIStatus.success, null, button);
        }
    }
}
