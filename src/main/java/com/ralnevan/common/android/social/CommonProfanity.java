/*
 * Static wrapper over WWProfanity with a single call that passes the text and network settings
 * unchanged to WWProfanity.checkProfanity. The outcome comes back as a boolean in
 * ICheckProfanityCallback.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.social.WWProfanity;

/**
 * Handles the profanity filtering
 */
@PrivateAPI
public class CommonProfanity {
    public static void checkProfanity(String text, NetworkClient client, String host, String provider, ICheckProfanityCallback callback) throws InvalidParameterException {
        WWProfanity.checkProfanity(text, client, host, provider, callback);
    }

    @PrivateAPI
    public interface ICheckProfanityCallback {
        /**
         * The boolean result is the only payload besides status and error.
         */
        void onProfanityChecked(SimpleAPIStatus status, Error error, boolean result);
    }
}
