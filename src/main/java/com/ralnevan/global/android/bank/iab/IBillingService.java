package com.ralnevan.global.android.bank.iab;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;

/**
 * Billing service interface.
 */
@PublicAPI
public interface IBillingService {
  
  /**
   * Sets the running context of the billing service.
   * @param context The context of the billing service.
   */
  public void setContext(Context context);
  
  /**
   * Receives the billing service binder once a bind started by this service succeeds. Requests
   * should only be sent after this call.
   */
  public void onServiceConnected(ComponentName name, IBinder service);
  
  /** Called when the service is started. */
  public void onStart(Intent intent, int startId);

  /** Called when a client binds to the service. */
  public IBinder onBind(Intent intent);

  /** Called when the service is destroyed. */
  public void onDestroy();

  /**
   * Handles incoming intent.
   * @param intent the intent to handle.
   * @param startId the start id.
   */
  public void handleCommand(Intent intent, int startId);

  /**
   * Called when the connection to the billing service is lost. The binder from onServiceConnected
   * must not be used after this.
   */
  public void onServiceDisconnected(ComponentName name);  

  /**
   * Unbinds this service from the application.
   */
  public void unbind();
  
  /**
   * Requests a product for purchase.
   * @param productId the product ID.
   */
  public boolean requestPurchase(String productId, String developerPayload);

  /**
   * Checks whether billing is supported.
   * @param analyticsManager the entry-point analytics manager.
   */
  public boolean checkBillingSupported(IBankAnalyticsManager analyticsManager);

  /**
   * Restores purchased transactions.
   */
  public boolean restoreTransactions();
}
