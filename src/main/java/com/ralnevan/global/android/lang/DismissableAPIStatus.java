package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Outcome of an SDK screen the user can dismiss. Results cross between the status types by ordinal,
 * so each keeps the order success, error, then cancel or dismiss.
 */
@PublicAPI
public enum DismissableAPIStatus {
    /**
     * The ordinal must stay aligned with the other status enums: success 0, error 1, dismiss 2.
     */
    success, error, dismiss
}
