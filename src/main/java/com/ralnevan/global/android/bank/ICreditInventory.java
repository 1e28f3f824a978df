/*
 * Serializable source that delivers purchasable credit items to an items listener.
 */
package com.ralnevan.global.android.bank;

import java.io.Serializable;

public interface ICreditInventory extends Serializable {
	public void getItems(IBankAnalyticsManager analytics,
			ICreditPurchaseCoordinator.ItemsListener listener);
}
