/*
 * Contract for a purchase coordinator. It binds to and unbinds from the billing service, by
 * default or through a supplied service factory, and starts the purchase of a credit item. Nested
 * listeners report each purchase outcome and the loaded item list.
 */
package com.ralnevan.global.android.bank;

import android.content.Context;

import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;

import java.io.Serializable;
import java.util.ArrayList;

public interface ICreditPurchaseCoordinator extends Serializable {
	interface PurchaseListener {
		void onSuccess();
		void onError();
	}
	
	interface  ItemsListener {
		void onItemsLoaded(ArrayList<BankCreditItem> items);
		void onFailure(com.ralnevan.global.android.lang.Error e);
	}
	
	public void bindToBillingService();
	
	public void bindToBillingService(IMarketBillingServiceFactory factory);
	
	public void unbindFromBillingService();
	
	void purchaseItem(Context context, BankCreditItem item, PurchaseListener listener);
}
