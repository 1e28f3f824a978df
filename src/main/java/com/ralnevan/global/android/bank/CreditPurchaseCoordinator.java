/*
 * Runs credit purchases through in-app billing and routes the billing replies back to the caller.
 * A purchase shows a confirm dialog, builds a JSON developer payload from the store visit id and
 * the item, and asks the bound billing service for the purchase. The stored callback from that
 * request then receives the outcome through an inner observer that the response handler calls. The
 * billing service is shared and reference-counted, so each bind call must be paired with an
 * unbind. Verified purchases are first saved as failed transactions, then processed and
 * acknowledged through the purchase processor, which calls back into ackPurchases.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.DialogManager;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanAlarm;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.iab.BillingListener;
import com.ralnevan.global.android.bank.iab.BillingService;
import com.ralnevan.global.android.bank.iab.Consts;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.RalnevanBillingService;
import com.ralnevan.global.android.bank.iab.PurchaseObserverBase;
import com.ralnevan.global.android.util.DecodedPayload;
import com.ralnevan.global.android.util.Logger;

import java.io.Serializable;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class CreditPurchaseCoordinator implements ICreditPurchaseCoordinator,
		PurchaseProcessor.PurchaseAcker {

	private static final long serialVersionUID = -2527319134651997967L;
	private BillingListener billingService = null;
	private IMarketBillingServiceFactory serviceFactory = null;
	protected RetryTransactionService retryTransactionService;
	/**
	 * Marked transient, so it is not written out with the rest of the object's state and must be
	 * set again by a constructor.
	 */
	transient Context context = null;
	private PurchaseObserver purchaseObserver;
	static String logTag = "CreditPurchaseCoordinator";
	/**
	 * Counts open bind calls. The service is created only when the count goes from 0 to 1 and
	 * released only when it drops back to 0, so nested bind/unbind pairs share one service.
	 */
	private int bindCount = 0;
	/**
	 * Guards bindCount and billingService. Callers on different threads therefore cannot both see
	 * a count of 1 and create two services.
	 */
	private Object bindLock = new Object();

	/**
	 * Nothing in this class assigns it. Every use is null-checked and only cancels its alarm once
	 * a purchase outcome arrives.
	 */
	RalnevanAlarm bankDelayedMessager;
	/**
	 * Set by the observer's onBillingSupported after checkBillingSupported runs during a first
	 * bind. It stays false until that reply arrives.
	 */
	private boolean billingSupported;
	private IBankAnalyticsManager analytics;
	protected FailedTransactionManager orphanedDataManager;
	protected PurchaseProcessor purchaseProcessor;
	/**
	 * Holds the callback of the latest invokeIAB call so that replies arriving later can reach it.
	 * A newer purchase replaces the older callback.
	 */
	private PurchaseCallback onIABComplete;
	private PayloadTranscoder payloadTranscoder;

	public interface PurchaseCallback {
		void onSuccess();

		void onError();

		void onCreditFail();

		void onCancel();

		void onRetry();
	}

	/**
	 * Blocks until the purchase observer has been registered on the activity's UI thread.
	 */
	public CreditPurchaseCoordinator(Activity activity,
			IResponseHandler responseHandler, IBankAnalyticsManager analytics,
			IMarketBillingServiceFactory factory) {
		Logger.info(logTag, "CreditPurchaseCoordinator storeVistsID="
				+ analytics.getStorVisitId() + ", factory=" + factory);
		initBillingFields(activity, analytics, factory);
		initOnUiThread(activity, responseHandler, analytics);
	}

	/**
	 * Registers the observer on the calling thread. Callers must already be on the UI thread, so
	 * the Handler it creates binds to that thread's looper.
	 */
	protected CreditPurchaseCoordinator(Context context,
			IResponseHandler responseHandler, IBankAnalyticsManager analytics,
			IMarketBillingServiceFactory factory) {
		Logger.info(logTag, "CreditPurchaseCoordinator storeVistsID="
				+ analytics.getStorVisitId() + ", factory=" + factory);
		initBillingFields(context, analytics, factory);
		registerPurchaseObserver(context, responseHandler, analytics);
	}

	/**
	 * Sets up the transaction store first, because the purchase processor is built on it and acks
	 * through this coordinator.
	 */
	private void initBillingFields(Context context,
			IBankAnalyticsManager analytics, IMarketBillingServiceFactory factory) {
		this.context = context;
		this.analytics = analytics;
		this.serviceFactory = factory;

		orphanedDataManager = new FailedTransactionManager(context);
		purchaseProcessor = new PurchaseProcessor(this.orphanedDataManager,
				analytics, this);
		payloadTranscoder = new PayloadTranscoder();
	}

	public static CreditPurchaseCoordinator createFromUIThread(Context context,
			IResponseHandler responseHandler, IBankAnalyticsManager analytics,
			IMarketBillingServiceFactory factory) {
		return new CreditPurchaseCoordinator(
				context, responseHandler, analytics, factory);
	}

	/**
	 * The semaphore's only permit is taken up front. The second acquire can then succeed only
	 * after the UI runnable releases it, which makes this thread wait for the registration. An
	 * interrupt is ignored and the loop simply tries to acquire again.
	 */
	private void initOnUiThread(final Activity activity,
			final IResponseHandler handler, final IBankAnalyticsManager manager) {
		// Create semaphore
		final Semaphore semaphore = new Semaphore(1, false);

		// Acquire semaphore permit
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			// TODO: Can't interrupt yet.
		}

		// Ship the activity to the UI thread to process
		activity.runOnUiThread(new Runnable() {
			public final void run() {
				registerPurchaseObserver(activity, handler, manager);

				// Release the semaphore permit
				semaphore.release();
			}
		});

		// Wait for the UI thread to execute
		boolean acquired = false;

		while (!acquired) {
			try {
				semaphore.acquire();

				// Acquiring is fine!
				acquired = true;
			} catch (InterruptedException e) {
				// TODO: Can't interrupt yet
			}
		}
	}

	/**
	 * A Handler made with no arguments uses the current thread's looper, which is why this method
	 * runs on the UI thread when called from the Activity constructor.
	 */
	private void registerPurchaseObserver(Context context,
			IResponseHandler handler, IBankAnalyticsManager manager) {
		// Create the purchase observer and register it with the response
		// handler
		this.purchaseObserver = new PurchaseObserver(context, manager,
				new Handler());
		handler.register(purchaseObserver);
		Logger.info(logTag, "purchaseObserver registered");
	}

	/**
	 * On the first bind this creates a service from the stored factory and the shared billing
	 * configuration, then starts the billing-supported check. Later binds only raise the count.
	 */
	@Override
	public void bindToBillingService() {
		synchronized (bindLock) {
			this.bindCount++;
			if (this.bindCount == 1) {
				Logger.debug(logTag, "Binding to billing service with factory "
						+ serviceFactory);
				this.billingService = new RalnevanBillingService(serviceFactory,
						Ralnevan.__private.getBillingConfiguration());
				billingService.setContext(this.context);

				billingService.checkBillingSupported(analytics);
			}
		}
	}

	/**
	 * Binds to the given billing service instead of creating one.
	 */
	public void bindToBillingService(BillingListener bService) {
		synchronized (bindLock) {
			this.bindCount++;
			if (this.bindCount == 1) {
				this.billingService = bService;
				billingService.setContext(this.context);
				billingService.checkBillingSupported(analytics);
			}
		}
	}

	@Override
	public void bindToBillingService(IMarketBillingServiceFactory factory) {
		synchronized (bindLock) {
			this.bindCount++;
			if (this.bindCount == 1) {
				this.billingService = new RalnevanBillingService(factory,
						Ralnevan.__private.getBillingConfiguration());
				billingService.setContext(this.context);
				billingService.checkBillingSupported(analytics);
			}
		}
	}

	/**
	 * The last unbind releases the service and clears the field, so a purchase request made
	 * afterwards has no service to call.
	 */
	@Override
	public void unbindFromBillingService() {
		synchronized (bindLock) {
			this.bindCount--;
			if (this.bindCount == 0) {
				billingService.unbind();
				billingService = null;
			}
		}
	}

	/**
	 * The message template has its placeholders replaced. For example, "Buy __quantity__ coins for
	 * __price__" with value "100" and price "0.99" becomes "Buy 100 coins for 0.99". OK starts the
	 * purchase, and Cancel reports onError to the listener.
	 */
	@Override
	public void purchaseItem(final Context context,
			final BankCreditItem item,
			final ICreditPurchaseCoordinator.PurchaseListener onComplete) {
		// ask the user to confirm the purchase
		final String dialogTitle = context
				.getString(RalnevanResource.getStringId("ralnevan_purchase_coin_confirm"));
		final String dialoqueMessageBeforeReplacement = context
				.getString(RalnevanResource.getStringId("ralnevan_purchase_coin_message"));
		final String dialogMessage = dialoqueMessageBeforeReplacement
				.replace("__quantity__", item.getValue()).replace("__price__",
						item.getPrice());

		final DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				Logger.info(logTag, "onClick");
				generateDeveloperPayloadAndInvokeIAB(item, onComplete);
			}
		};

		final android.content.DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				onComplete.onError();
			}
		};

		DialogManager.getInstance().showTwoButtonDialog(context, dialogTitle, dialogMessage,
				context.getString(RalnevanResource.getStringId("ralnevan_ok")),
				context.getString(RalnevanResource.getStringId("ralnevan_cancel")),
				confirmClickListener, cancelClickListener);
	}

	/**
	 * Wraps the listener in PurchaseCallbackForward, so billing outcomes are mapped onto the
	 * listener's success and error methods.
	 */
	private void generateDeveloperPayloadAndInvokeIAB(BankCreditItem item,
			ICreditPurchaseCoordinator.PurchaseListener onComplete) {
		Logger.info(logTag, "onPurchaseItem storVisitId="
				+ analytics.getStorVisitId());
		JSONObject payload = payloadTranscoder.makePayload(
				analytics.getStorVisitId(), item);
		invokeIAB(item.getSku(), payload.toString(),
				new PurchaseCallbackForward(this, onComplete));
	}

	public boolean isBillingSupported() {
		return billingSupported;
	}

	/**
	 * The callback is stored before the request is made, because the reply comes later through the
	 * observer rather than from this call.
	 */
	public void invokeIAB(String productIdentifier,
			String developerPayload, PurchaseCallback onComplete) {
		this.onIABComplete = onComplete;

		Logger.info(logTag, "request purchase = " + productIdentifier
				+ " developerPayload=" + developerPayload + " onComplete="
				+ onComplete);
		try {
			billingService.requestPurchase(productIdentifier, developerPayload);

		} catch (NullPointerException e) {
			// report the failure and notify the caller
			analytics.reportIapIntentShowFail("MARKET_TERMS");
			Logger.error(logTag, e.getMessage(), e);
			onComplete.onError();
		} catch (Exception e) {
			analytics.reportIapIntentShowFail("EXCEPTION: " + e.getMessage());
			Logger.error(logTag, e.getMessage(), e);
			onComplete.onError();
		}
	}

	/**
	 * Returns the callback stored by invokeIAB. If none is stored, as when a purchase-state change
	 * arrives with no request from this instance, it builds a fallback that only logs and cancels
	 * the delayed message alarm.
	 */
	private PurchaseCallback getCompletionCallback() {
		PurchaseCallback onComplete;
		if (this.onIABComplete == null) {
			Logger.info(logTag, "Making empty onComplete");
			onComplete = new PurchaseCallback() {
				public void onSuccess() {
					Logger.debug(logTag, "OninvokeIABComplete called onSuccess");
					if (CreditPurchaseCoordinator.this.bankDelayedMessager != null) {
						CreditPurchaseCoordinator.this.bankDelayedMessager
								.cancelAlarm(context);
					}
				}

				public void onError() {
					Logger.warn(logTag, "invokeIABComplete called onError");
					if (CreditPurchaseCoordinator.this.bankDelayedMessager != null) {
						CreditPurchaseCoordinator.this.bankDelayedMessager
								.cancelAlarm(context);
					}
				}

				public void onCreditFail() {
					Logger.warn(logTag, "invokeIABComplete called onCreditFail");
					if (CreditPurchaseCoordinator.this.bankDelayedMessager != null) {
						CreditPurchaseCoordinator.this.bankDelayedMessager
								.cancelAlarm(context);
					}
				}

				public void onCancel() {
					Logger.debug(logTag, "invokeIABComplete called onCancel");
					if (CreditPurchaseCoordinator.this.bankDelayedMessager != null) {
						CreditPurchaseCoordinator.this.bankDelayedMessager
								.cancelAlarm(context);
					}
				}

				public void onRetry() {
					Logger.debug(logTag, "invokeIABComplete called onRetry");
					if (CreditPurchaseCoordinator.this.bankDelayedMessager != null) {
						CreditPurchaseCoordinator.this.bankDelayedMessager
								.cancelAlarm(context);
					}
				}
			};
		} else {
			onComplete = this.onIABComplete;
		}

		return onComplete;
	}

	public void processOrphanedReceipts(PurchaseProcessor.PurchaseCompletion onComplete) {

		purchaseProcessor.processOrphanedReceipts(onComplete);
	}

	/**
	 * Queries the billing service for purchase information first, so that any new receipt can be
	 * stored before the stored failed transactions are processed.
	 */
	public void checkAndProcessOrphanedReceipt(PurchaseProcessor.PurchaseCompletion onComplete) {
		checkGoogleReceipt();
		processOrphanedReceipts(onComplete);
	}

	public void checkGoogleReceipt() {
		bindToBillingService();
		// This cast assumes the bound service is a RalnevanBillingService. An instance injected
		// through bindToBillingService(BillingListener) fails here unless it is one.
		RalnevanBillingService.GetPurchaseInformation checkTransaction = ((RalnevanBillingService) billingService).new GetPurchaseInformation(
				analytics, billingService.hashCode(), new String[] { "" });
		// Runs the request on the calling thread, and the service is unbound right after it
		// returns.
		checkTransaction.run();
		unbindFromBillingService();
	};

	/**
	 * Called back by the purchase processor. The bind/unbind pair keeps a service available for
	 * the ack even when no outer bind is open, and if one is open it leaves that binding alive.
	 */
	@Override
	public void ackPurchases(String receiptDataAsString, boolean becauseRalnevanRetry, boolean retry) {
		Logger.warn(logTag, "BillingService: " + billingService + ", acking "
				+ receiptDataAsString + ", analytics: " + analytics);
		bindToBillingService();
		billingService.sendOrderProcessedAck(receiptDataAsString,
				retry, analytics, becauseRalnevanRetry);
		unbindFromBillingService();
	}

	/**
	 * A {@link PurchaseObserver} receives the billing callbacks and passes
	 * them on to this coordinator.
	 */
	private final class PurchaseObserver extends PurchaseObserverBase {
		public PurchaseObserver(Context context,
				IBankAnalyticsManager analyticsManager, Handler handler) {
			super(context, analyticsManager, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Logger.info(logTag, "onBillingSupported" + supported);
			CreditPurchaseCoordinator.this.billingSupported = supported;
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {

			Logger.info(logTag, "onRequestPurchaseResponse: "
					+ responseCode.toString());

			// Only a cancel or a failure ends the request here. RESULT_OK only records analytics,
			// because the purchase itself arrives later through onPurchaseStateChanged.
			switch (responseCode) {
			// in case the user canceled the purchase dialog
			case RESULT_USER_CANCELED:
				// The item comes back out of the developer payload that
				// generateDeveloperPayloadAndInvokeIAB built, so analytics can name the purchased
				// item.
				DecodedPayload iapPayload = payloadTranscoder
						.decodePayload(request.developerPayload);
				CreditPurchaseCoordinator.this.analytics
						.reportIapIntentCncl((BankCreditItem) iapPayload.item);
				getCompletionCallback().onCancel();
				break;
			case RESULT_OK:
				DecodedPayload decodedPayload = payloadTranscoder.decodePayload(request.developerPayload);
				CreditPurchaseCoordinator.this.analytics
						.reportIapIntentOk((BankCreditItem) decodedPayload.item);
				break;
			// in case something else went wrong, offer a retry
			default:
				final DecodedPayload payload = payloadTranscoder
						.decodePayload(request.developerPayload);

				// Each button sends a local broadcast. Dismiss sends USBankDismissDialog, and
				// retry sends USBankRetry with the item as a Serializable extra, so the bank
				// screen can restart the purchase.
				RalnevanBankButtonAction backToGameAction = new RalnevanBankButtonAction(
						Ralnevan.__private
								.getContext()
								.getString(
										RalnevanResource
												.getStringId("ralnevan_back_to_game")),
						new RalnevanBankButtonAction.IOnButtonClickAction() {

							public void onButtonClicked() {
								Intent intent = new Intent("USBankDismissDialog");

								// sendBroadcastSync delivers to the registered receivers before it
								// returns.
								LocalBroadcastManager.getInstance(
										Ralnevan.__private.getContext()).sendBroadcastSync(
										intent);
							}
						});

				RalnevanBankButtonAction retryAction = new RalnevanBankButtonAction(
						Ralnevan.__private.getContext().getString(
								RalnevanResource.getStringId("ralnevan_retry")),
						new RalnevanBankButtonAction.IOnButtonClickAction() {

							public void onButtonClicked() {
								Intent intent = new Intent("USBankRetry");
								intent.putExtra("USBankRetryItem", (Serializable) payload.item);

								LocalBroadcastManager.getInstance(
										Ralnevan.__private.getContext()).sendBroadcastSync(
										intent);
							}
						});

				RalnevanMessageManager
						.showModal(
								CreditPurchaseCoordinator.this.context,
								Ralnevan.__private
										.getContext()
										.getString(
												RalnevanResource
														.getStringId("ralnevan_bank_purchase_fail_title")),
								Ralnevan.__private
										.getContext()
										.getString(
												RalnevanResource
														.getStringId("ralnevan_bank_purchase_retry")),
								backToGameAction, retryAction);

				Logger.warn(logTag, "Response code: " + responseCode);
				CreditPurchaseCoordinator.this.analytics.reportIapIntentShowFail("Response code: "
						+ responseCode);
				getCompletionCallback().onError();
				break;
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
				BillingService.RestoreTransactions restoreTransactions,
				Consts.ResponseCode responseCode) {
			Logger.info(logTag, "onRestoreTransactionsResponse request"
					+ restoreTransactions.toString());
			Logger.info(logTag, "onRestoreTransactionsResponse response"
					+ responseCode.toString());
		}

		/**
		 * Binds for the length of the work, so any ack triggered during processing has a service
		 * to use.
		 */
		@Override
		public void onPurchaseStateChanged(String signedData, String signature) {
			Logger.info(logTag, "onPurchaseStateChanged " + signedData + ":"
					+ signature);
			bindToBillingService();
			Logger.info(logTag, "handlePurchaseStateChange ");
			// The transaction is saved before it is processed, so a purchase that fails to process
			// is still kept for processOrphanedReceipts to retry later.
			orphanedDataManager.storeFailedTransaction(signedData, signature,
					CreditPurchaseCoordinator.this.analytics);
			Logger.info(logTag, "handlePurchaseStateChange - acked - processing");
			// Passing false means this is not a retry triggered by Ralnevan.
			purchaseProcessor.tryToProcess(signedData, signature, false,
					getCompletionCallback());
			Logger.info(logTag, "handlePurchaseStateChange - processed");
			unbindFromBillingService();
		}
	}
}
