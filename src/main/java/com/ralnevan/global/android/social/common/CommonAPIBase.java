/*
 * Gives the social API classes a shared nested login check that defers to the SDK's global session
 * state.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;

public abstract class CommonAPIBase {
    @PrivateAPI
    public static class __private {
        public static boolean isLoggedIn() {
            return Ralnevan.__private.isLoggedIn();
        }
    }
}
