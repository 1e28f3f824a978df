/*
 * Stand-in for Google Play's older in-app billing service interface (IMarketBillingService.aidl,
 * API version 1), which no package registry serves. Plain Java instead of the AIDL-generated proxy:
 * the binder is only used in-process (Robolectric), so the Stub hands itself out as the interface.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

    /** One request: BILLING_REQUEST names it, the other keys are its arguments. */
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMarketBillingService asInterface(IBinder binder) {
            // A remote binder gives null; AIDL-generated code returns a proxy.
            return binder == null ? null : (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
