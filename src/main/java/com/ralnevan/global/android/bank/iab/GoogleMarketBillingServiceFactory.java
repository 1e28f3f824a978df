/*
 * Binds to the market billing service and turns the binder handed to the connection into its AIDL
 * interface; bindService comes first, and makeService is used once the binder arrives.
 */
package com.ralnevan.global.android.bank.iab;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

public class GoogleMarketBillingServiceFactory implements IMarketBillingServiceFactory {

    private static final long serialVersionUID = 1L;

    @Override
    public IMarketBillingService makeService(IBinder service) {
        return IMarketBillingService.Stub.asInterface(service);
    }

    @Override
    public boolean bindService(Context context, ServiceConnection connection) {
        // Returns false when the platform cannot start the binding.
        return context.bindService(new Intent(Consts.BIND_ACTION),
                                   connection, Context.BIND_AUTO_CREATE);
    }

}
