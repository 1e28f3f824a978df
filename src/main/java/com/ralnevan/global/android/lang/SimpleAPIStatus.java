package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Outcome of an API call that can only succeed or fail. Results cross between the status types by ordinal,
 * so each keeps the order success, error, then cancel or dismiss.
 */
@PublicAPI
public enum SimpleAPIStatus {
    success, error
}
