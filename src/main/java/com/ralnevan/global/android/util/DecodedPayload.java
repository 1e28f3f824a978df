package com.ralnevan.global.android.util;

/**
 * A decoded purchase payload: first is the store visit id, second (also named item) the item.
 */
public class DecodedPayload<A, B> {
    public final A first;
    public final B second;
    public final B item;

    public DecodedPayload(A first, B second) {
        this.first = first;
        this.second = second;
        // item is the same reference as second, so either name reads the same value.
        this.item = second;
    }

    /**
     * A payload with only its first part; second is null.
     */
    public static <A, B> DecodedPayload<A, B> of(A first) {
        return new DecodedPayload<A, B>(first, null);
    }
}
