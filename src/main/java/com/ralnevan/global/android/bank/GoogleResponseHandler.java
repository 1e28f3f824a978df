/*
 * Links purchase observers to the static purchase-state receiver, so billing responses reach them.
 * register passes the observer straight through. unregister calls the receiver's static unregister
 * method, which takes no argument.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.bank.iab.PurchaseObserver;
import com.ralnevan.global.android.bank.iab.PurchaseStateReceiver;

@PublicAPI
public class GoogleResponseHandler implements IResponseHandler {

    /* (non-Javadoc)
     * @see com.ralnevan.global.android.bank.IResponseHandler#register(com.ralnevan.global.android.bank.iab.PurchaseObserver)
     */
    @Override
    public void register(PurchaseObserver observer) {
        PurchaseStateReceiver.registerObserver(observer);
    }

    /* (non-Javadoc)
     * @see com.ralnevan.global.android.bank.IResponseHandler#unregister(com.ralnevan.global.android.bank.iab.PurchaseObserver)
     */
    @Override
    public void unregister(PurchaseObserver observer) {
        PurchaseStateReceiver.unregisterObserver();
    }

}
