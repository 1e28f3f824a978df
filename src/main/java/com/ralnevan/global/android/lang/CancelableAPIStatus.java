package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Outcome of an API call the user can cancel. Results cross between the status types by ordinal,
 * so each keeps the order success, error, then cancel or dismiss.
 */
@PublicAPI
public enum CancelableAPIStatus {
    /**
     * Results cross types by ordinal, so add constants only at the end and never reorder.
     */
    success, error, cancel
}
