/*
 * Sends text to WWProfanity for a profanity check and relays the status, error and isValid flag to
 * the caller. A static initializer registers one instance with Profanity on class load.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.social.WWProfanity;

public class ProfanityImpl extends SocialServiceBase implements ProfanityApi 
{
    static
    {
        Profanity.register(new ProfanityImpl());
    }

    @Override
    public final void checkProfanity(String text, final Profanity.ICheckProfanityCallback callback)
    {
        try
        {
            // The text is passed as given. Any validation happens inside WWProfanity, which
            // reports it by throwing InvalidParameterException.
            WWProfanity.checkProfanity(text, RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getEnvironment(),
                    Ralnevan.getInstance().getAppKey(),
                    new Profanity.ICheckProfanityCallback()
                    {
                        @Override
                        public void onComplete(SimpleAPIStatus status, Error e, boolean isValid)
                        {
                            callback.onComplete(status, e, isValid);
                        }
                    });
        }
        catch (InvalidParameterException e1)
        {
            // In this error case, false means the check did not run, not that the text was judged
            // invalid. This path is not logged, unlike the other service classes.
            Error e = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e1);
            callback.onComplete(SimpleAPIStatus.error, e, false);
        }
    }
}
