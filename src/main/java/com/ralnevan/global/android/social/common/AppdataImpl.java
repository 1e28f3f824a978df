/*
 * Forwards app-data key/value requests (read, update and delete) to WWAppdata, and relays each
 * result unchanged to the caller's callback. Each request is sent with a client factory,
 * environment and app key taken from RalnevanImpl. A static initializer registers the single
 * instance with Appdata when the class loads. The two checked exceptions the forwarding can raise
 * are turned into an Error, logged, and reported through the same callback with status error and
 * null payloads.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.WWAppdata;

import java.util.HashMap;
import java.util.List;

public class AppdataImpl extends SocialServiceBase implements AppdataApi
{
    /**
     * Static initializers run in textual order, so this instance exists before the static block
     * below passes it to Appdata.register. If the two were swapped, register would receive null.
     */
    private static AppdataImpl INSTANCE = new AppdataImpl();

    /**
     * An instance field rather than a static one; getSimpleName makes it "AppdataImpl".
     */
    String logTag = AppdataImpl.class.getSimpleName();
    
    static {
        Appdata.register(INSTANCE);
    }

    @Override
    public final void getEntries(List<String> keys, final Appdata.IGetEntriesCallback callback)
    {
        try
        {
            // Any call in this try block that throws InvalidCredentialsConfigurationException ends
            // in the catch below, which reports RALNEVAN_NOT_INITIALIZED rather than UNAUTHORIZED.
            String userId = RalnevanImpl.getCredentials().getUserId();
            Error e = null;
            // A null user id and an empty one are both treated as not signed in. The caller gets
            // UNAUTHORIZED, and the return below stops the request from being sent.
            if (userId == null || "".equals(userId))
            {
                e = new Error(ErrorMap.UNAUTHORIZED);
                Logger.error(logTag,
                        e.getDescription(), e);

                callback.onComplete(SimpleAPIStatus.error, e, null, null);
                return;
            }

            // Only this read passes the user id. The update and delete paths send no user id and
            // do no sign-in check.
            WWAppdata.getEntries(userId, keys, RalnevanImpl.getInstance().newClientFactory(), RalnevanImpl.getInstance()
                    .getAppConfig().getEnvironment(), RalnevanImpl.getInstance().getAppKey(),
                    new Appdata.IGetEntriesCallback()
                    {
                        @Override
                        public void onComplete(SimpleAPIStatus status, Error e,
                                List<String> keys, List<String> values)
                        {
                            callback.onComplete(status, e, keys, values);
                        }
                    });
        }
        catch (InvalidParameterException e1)
        {
            // The InvalidParameterException is kept as the cause. The not-initialized branch below
            // builds its Error without it.
            Error e = new Error(
                    ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e1);
            Logger.error(logTag,
                    e.getDescription(), e);
            callback.onComplete(SimpleAPIStatus.error, e, null, null);
        }
        catch (InvalidCredentialsConfigurationException e1)
        {
            Error e = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
            Logger.error(logTag,
                    e.getDescription(), e);
            callback.onComplete(SimpleAPIStatus.error, e, null, null);
        }
    }

    @Override
    public final void updateEntries(List<String> keys, List<String> values,
            final Appdata.IUpdateEntriesCallback callback)
    {
        try
        {
            // Keys and values are paired by index, and the keys list sets the count. A shorter
            // values list makes values.get throw IndexOutOfBoundsException, which neither catch
            // clause handles. Extra values are ignored, and a repeated key keeps its last value:
            // keys [a,b,a] with values [1,2,3] give {a=3, b=2}.
            HashMap<String, String> data = new HashMap<String, String>();
            for (int i = 0; i < keys.size(); i++)
            {
                data.put(keys.get(i), values.get(i));
            }

            WWAppdata.updateEntries(data, RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getEnvironment(), RalnevanImpl
                            .getInstance().getAppKey(),
                    new Appdata.IUpdateEntriesCallback()
                    {
                        @Override
                        public void onComplete(SimpleAPIStatus status, Error e, List<String> keys)
                        {
                            callback.onComplete(status, e, keys);
                        }
                    });
        }
        catch (InvalidParameterException e1)
        {
            Error e = new Error(
                    ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e1);
            Logger.error(logTag,
                    e.getDescription(), e);
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
        catch (InvalidCredentialsConfigurationException e1)
        {
            Error e = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
            Logger.error(logTag,
                    e.getDescription(), e);
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

    @Override
    public final void deleteEntries(List<String> keys, final Appdata.IDeleteEntriesCallback callback)
    {
        try
        {
            // The key list is passed through as given, with no check for null or empty here.
            WWAppdata.deleteEntries(keys, RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getEnvironment(), RalnevanImpl.getInstance()
                            .getAppKey(), new Appdata.IDeleteEntriesCallback()
                    {
                        @Override
                        public void onComplete(SimpleAPIStatus status, Error e,
                                List<String> keys)
                        {
                            callback.onComplete(status, e, keys);
                        }
                    });
        }
        catch (InvalidParameterException e1)
        {
            Error e = new Error(
                    ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e1);
            Logger.error(logTag,
                    e.getDescription(), e);
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
        catch (InvalidCredentialsConfigurationException e1)
        {
            Error e = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
            Logger.error(logTag,
                    e.getDescription(), e);
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
    }

}
