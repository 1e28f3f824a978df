package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

/**
 * The logged-in user's data for this app, as string keys and values. Its implementation,
 * AppdataImpl, registers itself from its static block; this class loads it first.
 */
@PublicAPI
public class Appdata {
    /**
     * Set only through register.
     */
    private static AppdataApi impl;

    static {
        // Loading the class runs AppdataImpl's static block, which calls register. Without this,
        // impl would never be set.
        try {
            Class.forName("com.ralnevan.global.android.social.common.AppdataImpl");
        } catch (ClassNotFoundException e) {
            // Thrown from the static block, this fails Appdata's initialization and surfaces as
            // ExceptionInInitializerError.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces any earlier implementation, so the last registration wins.
     */
    public static void register(AppdataApi appdataImpl) {
        impl = appdataImpl;
    }

    /** The keys found, in the order asked, with their values at the same index. */
    @PublicAPI
    public interface IGetEntriesCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<String> keys, List<String> values);
    }

    @PublicAPI
    public interface IUpdateEntriesCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<String> keys);
    }

    @PublicAPI
    public interface IDeleteEntriesCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<String> keys);
    }

    /**
     * Forwards unchanged. This class checks no argument.
     */
    public static void getEntries(List<String> keys, IGetEntriesCallback callback) {
        impl.getEntries(keys, callback);
    }

    /** Sets each key to the value at the same index. */
    public static void updateEntries(List<String> keys, List<String> values, IUpdateEntriesCallback callback) {
        impl.updateEntries(keys, values, callback);
    }

    public static void deleteEntries(List<String> keys, IDeleteEntriesCallback callback) {
        impl.deleteEntries(keys, callback);
    }
}
