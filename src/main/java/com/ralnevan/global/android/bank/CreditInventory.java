/*
 * Loads bank credit items by calling BankCreditItem.getItems with the given analytics manager and
 * translating its callback onto the coordinator's ItemsListener. On success the item list goes to
 * onItemsLoaded; on error the error goes to onFailure unchanged.
 */
package com.ralnevan.global.android.bank;

import java.util.ArrayList;

public class CreditInventory implements ICreditInventory 
{
    private static final long serialVersionUID = 1L;

    @Override
    public void getItems(IBankAnalyticsManager analyticsManager, final ICreditPurchaseCoordinator.ItemsListener completeListener) 
    {
        BankCreditItem.getItems(analyticsManager, new BankCreditItem.ItemsCallback() {
            @Override
            public final void onSuccess( ArrayList<BankCreditItem> items ) {
                completeListener.onItemsLoaded( items );
            }

            @Override
            public final void onError( com.ralnevan.global.android.lang.Error error) {
                completeListener.onFailure(error);
            }
        });
    }
}
