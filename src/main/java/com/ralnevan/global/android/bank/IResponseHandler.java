package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.bank.iab.PurchaseObserver;

/**
 * Attaches or detaches the observer that receives purchase state changes.
 */
@PublicAPI
public interface IResponseHandler {

    /**
     * Register the purchase observer
     * @param observer
     */
    void register(PurchaseObserver observer);

    /**
     * Unregister the purchase observer
     * @param observer
     */
    void unregister(PurchaseObserver observer);

}
