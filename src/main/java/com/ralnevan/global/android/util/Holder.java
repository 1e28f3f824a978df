package com.ralnevan.global.android.util;

/**
 * A mutable box, so an anonymous class can set a value a final local refers to.
 */
public class Holder<T> {
    /**
     * Public so the anonymous class can assign it directly.
     */
    public T value;

    public Holder(T value) {
        this.value = value;
    }
}
