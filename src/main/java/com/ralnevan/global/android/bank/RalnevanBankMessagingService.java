/*
 * Started service whose only work is showing a purchase-processing toast, with text from a string
 * resource, each time it is started. The task is created on the first start and kept in a static
 * field, so later starts reuse it, even starts of a new service instance. stopTask does nothing,
 * and onBind returns the null binder, so the service can be started but not bound. START_STICKY
 * asks the system to recreate the service after it is killed.
 */
package com.ralnevan.global.android.bank;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.IRalnevanTask;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.util.Logger;

/**
 * Starts a service that runs an IRalnevanTask. 
 */
@PrivateAPI
public class RalnevanBankMessagingService extends Service {

    private static final String TAG = RalnevanBankMessagingService.class.getName();

    private final IBinder binder = null;

    private static IRalnevanTask task = null;

    public int onStartCommand(Intent intent, int flags,  int startId) {
        Logger.info(TAG, "RalnevanBankMessagingService onStartCommand");

        if (task == null) {
            task = new IRalnevanTask() {

                @Override
                public void stopTask() {
                }

                @Override
                public void runTask() {
                    Context context = Ralnevan.__private.getContext();
                    // The toast text comes from the shared application context, not from this
                    // service's own context.
                    String purchase_processing = context.getString(RalnevanResource.getStringId("ralnevan_bank_purchase_processing"));
                    RalnevanMessageManager.showToast(Ralnevan.__private.getContext(), purchase_processing);
                }
            };
        }

        // Runs on every start command, so each start shows the toast again.
        task.runTask();

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "RetryTransactionService onBind");
        return binder;
    }

}
