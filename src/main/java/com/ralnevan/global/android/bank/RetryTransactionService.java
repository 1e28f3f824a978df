/*
 * Started service that replays stored failed purchase receipts in the background. onStartCommand
 * uses the task from the intent's "task" extra if one is present. Otherwise it builds a default
 * task. That task runs the orphaned-receipt pass through a new credit purchase coordinator when
 * the SDK is initialized and a user is logged in, and it stops the service otherwise. The running
 * flag stops a new start from beginning a second run while one is active.
 */
package com.ralnevan.global.android.bank;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralnevan.global.android.IRalnevanTask;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;

/**
 * Starts a service that runs an IRalnevanTask. Intended to run in the background a retry a transaction if it did not complete. 
 */
public class RetryTransactionService extends Service {

	private static final String TAG = RetryTransactionService.class.getName();

	private final IBinder binder = null;

	int retryCount = 0;
    /**
     * Set by the default task's runTask and cleared by its stopTask. A task from the intent extra
     * is checked against the same flag but does not set it.
     */
    boolean running = false;

    private IRalnevanTask task = null;

    public int onStartCommand(Intent intent, int flags,  final int startId) {
        Logger.info(TAG, "Retry Transaction Service onStartCommand");

        // After the system recreates the service, the intent may be null; a new instance then has
        // no task and builds the default one.
        if (intent != null && intent.getExtras() != null) {
        	task = (IRalnevanTask) intent.getExtras().get("task");        	
        }
        
        if (task == null) {
            task = new IRalnevanTask() {

                @Override
                public void stopTask(){
               		running = false;
                    RetryTransactionService.this.stopSelf();
                } 

                @Override
                public void runTask(){
                    
                	Logger.debug(TAG, "Run RetryTransactionService Task");
                    running = true;
            		if (Ralnevan.__private.isInitialized() && Ralnevan.__private.isLoggedIn()) {
            			// The coordinator gets a new analytics manager created with both flags
            			// set, and null for its last argument.
            			CreditPurchaseCoordinator cpc = new CreditPurchaseCoordinator(Ralnevan.__private.getContext(), new GoogleResponseHandler(), BankAnalytics.getInstance().createManager(true, true), null);
            			cpc.processOrphanedReceipts(new PurchaseProcessor.PurchaseCompletion(){

            				@Override
            				public void onComplete() {
            					// processOrphanedReceipts may call onComplete once per stored
            					// receipt. The first call clears running and stops the service,
            					// and later calls repeat stopTask.
            					stopTask();
            				}
            			});
            		} else {
            			stopTask();
            		}
                }
            };
        }
        
        if (!running) {
        	task.runTask();
        }
        return START_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "RetryTransactionService onBind");
		return binder;
	}

}
