package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;

@PrivateAPI
public class FacebookSessionSingleton {
    private static FacebookSession instance = null;

    /**
     * Synchronized so concurrent first calls cannot each construct a FacebookSessionImpl; after
     * the first call, every caller gets the same instance.
     */
    public static synchronized FacebookSession getInstance() {
        if (instance == null) {
            // Created lazily from the Ralnevan context, so the first call must come after that
            // context is available.
            instance = new FacebookSessionImpl(Ralnevan.__private.getContext(), null);
        }
        return instance;
    }

    /**
     * Private constructor; the class is only a holder for the shared instance.
     */
    private FacebookSessionSingleton() {
    }
}
