/*
 * Abstracts how a billing connection is opened and how its binder becomes a billing interface;
 * implementations must also be Serializable.
 */
package com.ralnevan.global.android.bank.iab;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import java.io.Serializable;

public interface IMarketBillingServiceFactory extends Serializable {

    public IMarketBillingService makeService(IBinder service);
    
    public boolean bindService(Context context, ServiceConnection connection);
}
