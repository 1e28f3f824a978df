package com.ralnevan.global.android.bank.iab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.bank.BankAnalytics;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.PayloadTranscoder;
import com.ralnevan.global.android.bank.iab.Consts.ResponseCode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/**
 * Handles all communication with the Market billing service.
 */
public abstract class BillingService extends Service implements ServiceConnection, IBillingService {
	/**
	 * Guards sentRequests, which is static and touched by request threads and by incoming response
	 * codes.
	 */
	private static Semaphore requestLock = new Semaphore(1, false);

    /**  A billing request that is sent to the Market billing service. */
    abstract class Request {

        /** The request ID associated with this request.  Valid only after the request has been sent. */
        protected long requestId;
        
    	/**
    	 * Passed to stopSelf once the request has been sent; -1 means the request came from no
    	 * service start.
    	 */
    	private final int startId;
    	
    	/** Reports the analytics events of this request. */
        protected IBankAnalyticsManager analytics;
    	
        public Request(IBankAnalyticsManager analytics, int startId) {
        	this.startId = startId;
        	this.analytics = analytics;
        	// analytics must not be null, or this constructor throws.
        	Logger.debug("BillingService", "Got analytics for visit: " + analytics.getStorVisitId());
		}
        
    	public int getStartId() {
    		return startId;
    	}

        /** Runs the request now if the service is connected; otherwise queues it
         * and binds to the Market billing service.
         * @return false if the service could not be bound
         */
        public boolean run() {
            Logger.debug("BillingService", "runRequest");
            if (runIfConnected()) {
                Logger.debug("BillingService", "runRequest - connected & run request id: " + requestId);
            } else {
                Logger.debug("BillingService", "runRequest - binding: " + requestId);
                // Queued before binding so onServiceConnected can run it; removed again if binding
                // cannot start.
                pendingRequests.add(Request.this);
                if (!bindMarketService()) {
                    pendingRequests.remove(Request.this);
                    Logger.error("BillingService", "No network connection and No binding market billing service");
                    return false;
                }
            }
            return true;
        }

        /** Executes the request if connected to the Market billing service and
         * remembers it by its request id.
         * @return true if the request was sent
         */
        public boolean runIfConnected() {
    		Logger.debug("BillingService", "runIfConnected");
            if (marketService != null) {
            	try {
            		requestId = execute();
            		Logger.debug("BillingService", "request id: " + requestId);
            		// A negative request id (failed) is not stored.
            		if(requestId >= 0){
                		try {
                			requestLock.acquireUninterruptibly();
            				Logger.debug("BillingService", "mSentRequests.put: " + requestId + " => " + getClass().getSimpleName());
        					// A repeated request id replaces the older request, whose response is
        					// then lost; this is only logged.
        					Request old = sentRequests.put(requestId, this);
        					if (old != null) {
        						Logger.error("BillingService", "mSentRequests.put overwrote: " + requestId + " => " + old.getClass().getSimpleName());
        					}
                		}
                		finally {
                			requestLock.release();
                		}
            		}
            		// true means the request was sent, even when its id was negative and it was
            		// not stored.
            		return true;
                } catch (RemoteException e) {
                    onRemoteException(e);
                }
            }
            Logger.debug("BillingService", "Service is not connected.  request id: " + requestId);
            return false;
        }

        /** Called when a {@link RemoteException} is encountered while attempting
         * to send a request.
         */
        protected void onRemoteException(RemoteException e) {
            Logger.warn("BillingService", "remote billing service crashed");
            // Clearing the service makes the next request bind again instead of using the dead
            // connection.
            marketService = null;
        }

        protected abstract long execute() throws RemoteException;

        /**
         * Called when the response code for this request is received.
         */
        protected void onResponse(ResponseCode code) {
            // The base class does nothing.
        }

        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.KEY_BILLING_REQUEST, method);
            request.putInt(Consts.KEY_API_VERSION, 1);
            request.putString(Consts.KEY_PACKAGE_NAME, getPackageName());
            return request;
        }

        /**
        * Logs the response code of a billing request.
        */
        protected void logResponse(String tag, Bundle response) {
            // An unknown code is logged as RESULT_ERROR through ResponseCode.valueOf.
            Logger.info("BillingService", tag + " received " + ResponseCode.valueOf(response.getInt(Consts.KEY_RESPONSE_CODE)).toString());
        }
    }

    /**
     * Wrapper class that checks if in-app billing is supported.
     */
    final class CheckBillingSupported extends Request {
        public CheckBillingSupported(IBankAnalyticsManager analytics) {
            // -1 keeps this request from stopping the service in runPendingRequests.
            super(analytics, -1);
        }

        @Override
        protected long execute() throws RemoteException {
            analytics.reportIapCheckBlg();
            Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
            Bundle response = marketService.sendBillingRequest(request);
            int responseCode = response.getInt(Consts.KEY_RESPONSE_CODE);
            Logger.info("BillingService", "CheckBillingSupported response code: " + ResponseCode.valueOf(responseCode));
            
            // Supported only when the code equals RESULT_OK's ordinal, 0.
            boolean billingSupported = responseCode == ResponseCode.RESULT_OK.ordinal();
            PurchaseStateReceiver.checkBillingSupportedResponse( analytics, billingSupported );
            
            // The answer is synchronous, so there is no response code to wait for and the request
            // is not stored.
            return Consts.UNKNOWN_REQUEST_ID;
        }
    }

    /**
     * Wrapper class that sends a purchase request to Google Play and hands the
     * purchase intent returned by Google Play on.
     */
    public final class RequestPurchase extends Request {
        public final String productId;
    
        public final String developerPayload;
        public RequestPurchase(IBankAnalyticsManager analytics, String productId, String payload) {
            super(analytics, -1);
            this.productId = productId;
            this.developerPayload = payload;
            Logger.info("BillingService", "RequestPurchase developerPayload=" + this.developerPayload);
        }

        @Override
        protected long execute() throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString(Consts.KEY_ITEM_ID, productId);
            if ( developerPayload != null ) {
                request.putString(Consts.KEY_DEVELOPER_PAYLOAD, developerPayload);
            }
            Logger.info("BillingService", "RequestPurchase:" + request.toString());
            Bundle response;
            try {
            	analytics.reportIapReqPurch(productId);
                response = marketService.sendBillingRequest(request);
            } 
            catch (NullPointerException e){
            	analytics.reportIapReqPurchGooglFail("Google threw NullPointerException when trying to purchase. Perhaps Market has not been used yet on this phone?");
            	Logger.error("BillingService", "Google threw NullPointerException when trying to purchase. Perhaps Market has not been used yet on this phone?");
            	// Rethrown after reporting so the caller still sees the failure.
            	throw e;
            }
            
            PendingIntent pendingIntent = response.getParcelable(Consts.KEY_PURCHASE_INTENT);
            long result = Consts.UNKNOWN_REQUEST_ID;
            // Without a purchase intent the purchase screen cannot be shown; UNKNOWN_REQUEST_ID is
            // returned so no response is expected.
            if ( pendingIntent == null ) {
                Logger.error("BillingService", "Error with requestPurchase - pendingIntent was null");
                analytics.reportIapReqPurchGooglFail("pendingIntent was null");
            } else {
                Logger.info("BillingService", "Calling buyPageIntentResponse");
                Intent intent = new Intent();
                PurchaseStateReceiver.buyPageIntentResponse(analytics, pendingIntent, intent);
                // A response without a request id gives -1, which is not stored.
                result = response.getLong(Consts.KEY_REQUEST_ID, Consts.UNKNOWN_REQUEST_ID);
            	analytics.reportIapReqPurchGooglOk(result);
            }
            return result;
        }

        @Override
        protected void onResponse(ResponseCode code) {
        	PurchaseStateReceiver.responseCodeReceived( analytics, this, code);
        }
    }

    /**
     * Wrapper class that sends a restore transactions request to Google Play.
     */
    public final class RestoreTransactions extends Request {
    	long nonce;
		
    	public RestoreTransactions(IBankAnalyticsManager analytics) {
            super(analytics, -1);
        }

        @Override
        protected long execute() throws RemoteException {
            // The nonce is kept by the verifier and dropped again if the call fails with a
            // RemoteException.
            nonce = purchaseVerifier.nextNonce();
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            request.putLong(Consts.KEY_NONCE, nonce);
            Bundle response = marketService.sendBillingRequest(request);
            logResponse("restoreTransactions", response);
            final long requestId = response.getLong(Consts.KEY_REQUEST_ID, Consts.UNKNOWN_REQUEST_ID);
            analytics.reportIapRestoreTrans(requestId);
            return requestId;
        }

        @Override
        protected void onRemoteException(RemoteException e) {
            super.onRemoteException(e);                
            purchaseVerifier.removeNonce(nonce);
        }
        
        @Override
        protected void onResponse(ResponseCode code) {
            PurchaseStateReceiver.responseCodeReceived( analytics, this, code);
        }
    }
    
    /** Confirms to Google Play that the given notifications were received and
     * reports the confirmation for each purchase in the signed data.
     */
    final class ConfirmNotifications extends Request {
        final String[] notifyIds;

        final String signedData;
        
        public ConfirmNotifications(IBankAnalyticsManager analytics, String[] notifyIds, String signed) {
            // startId 1 means runPendingRequests may stop the service with id 1 after sending
            // this.
            super(analytics, 1);
            this.notifyIds = notifyIds;
            this.signedData = signed;
        }

        @Override
        protected long execute() throws RemoteException {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray(Consts.KEY_NOTIFY_IDS, notifyIds);
            Bundle response = marketService.sendBillingRequest(request);
            logResponse("confirmNotifications", response);
            final long requestId = response.getLong(Consts.KEY_REQUEST_ID, Consts.UNKNOWN_REQUEST_ID);
            // Read here because the callback below runs with the value captured at this point.
            final boolean isReplay = analytics.isReplay();
        	PurchaseVerifier.verifyPurchases(signedData, new PurchaseVerifier.PurchaseCallback() {
				@Override
				public void onPurchaseVerified(PurchaseVerifier.PurchaseData purchase, String productId, BankCreditItem item) {
					// One confirmation is reported per verified purchase, to the manager of that
					// purchase's product.
					BankAnalytics.getInstance().getManager(productId, isReplay).reportIapConfReq(requestId);
				}
			});
            return requestId;
        }
    }

    /**
     * Wrapper class that requests the purchase information for the given notification ids.
     * @see BillingService.Request
     */
    @PrivateAPI
    public class GetPurchaseInformation extends Request {
        long nonce;
        final String[] notifyIds;
        public GetPurchaseInformation(IBankAnalyticsManager analytics, int startId, String[] notifyIds) {
            super(analytics, startId);
            this.notifyIds = notifyIds;
        }

        @Override
        protected long execute() throws RemoteException {
            // Created on demand; the constructor may have been given null.
            if (purchaseVerifier == null)
                purchaseVerifier = new PurchaseVerifier();
            nonce = purchaseVerifier.nextNonce();
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong(Consts.KEY_NONCE, nonce);
            request.putStringArray(Consts.KEY_NOTIFY_IDS, notifyIds);
            Bundle response = marketService.sendBillingRequest(request);
            logResponse("getPurchaseInformation", response);
            final long requestId = response.getLong(Consts.KEY_REQUEST_ID, Consts.UNKNOWN_REQUEST_ID);
            analytics.reportIapPurchInfo(requestId);
            return requestId;
        }

        @Override
        protected void onRemoteException(RemoteException e) {
            super.onRemoteException(e);                
            // The nonce was made in execute(); removing it keeps an unsent nonce from being
            // accepted later.
            purchaseVerifier.removeNonce(nonce);
        }
    }

    /** The requests sent to Google Play that still wait for a response, by request id. */
    private static HashMap<Long, Request> sentRequests
    			= new HashMap<Long, Request>();
    
    /** The requests that wait for the Market billing service to be connected. */
    private LinkedList<Request> pendingRequests = new LinkedList<Request>();

    /** The service connection to the remote MarketBillingService. */
    private IMarketBillingService marketService;
    
    private IMarketBillingServiceFactory serviceFactory;

	protected NonceProvider purchaseVerifier;
    
	/** Creates the service with the factory used to bind to the Market billing
     * service and the source of the request nonces.
     */
    public BillingService(IMarketBillingServiceFactory serviceFactory, NonceProvider purchaseVerifier) {
    	Logger.debug("BillingService", "BillingService constructed with factory: " + (serviceFactory == null?"null":serviceFactory.getClass().getSimpleName()));
        this.serviceFactory = serviceFactory;	
        this.purchaseVerifier = purchaseVerifier;
	}
    
    /**
     * Attaches the given context as the base context of this service.
     */
    @Override
    public void setContext(Context context){
    	Logger.debug("BillingService", "BillingService setContext");
        attachBaseContext(context);
    }

	/**
	 * Binding to this service is not supported.
	 * 
	 * @return always {@code null}
	 */
    @Override
    public IBinder onBind(Intent intent) {
    	Logger.debug("BillingService", "BillingService onBind");
    	return null;
    }

    /**
	 * Handles a command sent to {@code BillingService} by the {@link BillingReceiver}.
	 * 
	 * @param intent
	 *            An {@code Intent} containing a command.
	 * @see Consts
	 */
    @Override
    public void onStart(Intent intent, int startId) {
    	Logger.info("BillingService", "BillingService started");
        handleCommand(intent, startId);
    }

    /**
     * Unbinds from the Market billing service when destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
    	unbind();
    }

    /**
     * Dispatches a command intent by its action.
     */
    @Override
    public void handleCommand(Intent intent, int startId) {
        String action = intent.getAction();
        Logger.info("BillingService", "handleCommand() action: " + action);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Logger.debug("BillingService", "handleCommand Extra[" + key + "] = " + extras.get(key));
            }
        }
        
    	/*
        * Requests the purchase information for the notification id sent by the BillingReceiver.
        */
        if ( Consts.ACTION_GET_PURCHASE_INFORMATION.equals(action) ) {
        	Logger.debug("BillingService", "ACTION_GET_PURCHASE_INFORMATION");
            String notifyId = intent.getStringExtra(Consts.EXTRA_NOTIFICATION_ID);
            IBankAnalyticsManager bankAnalitycsManager = BankAnalytics.getInstance().getCurrentManager(true, false);
            bankAnalitycsManager.reportIapNotifyBlgSvc(notifyId);
            String[] notifyIds = new String[] {notifyId};
            Logger.debug("BillingService", "getPurchaseInformation.");
			// Carries the service startId so the service can be stopped once this request is sent.
			Request request = new GetPurchaseInformation(bankAnalitycsManager, startId, notifyIds);
			request.run();
        } 
        
        /*
         * Reports the changed purchases and passes the signed data and its signature
         * to {@link #purchaseStateChanged(int, String, String)}.
         */
        else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action) ) {
        	Logger.debug("BillingService", "ACTION_PURCHASE_STATE_CHANGED");
            String signedData = intent.getStringExtra(Consts.EXTRA_SIGNED_DATA);
            String signature = intent.getStringExtra(Consts.EXTRA_SIGNATURE);
            Logger.debug("BillingService", "Signed data: " + signedData);
            Logger.debug("BillingService", "signature: " + signature);
        	PurchaseVerifier.verifyPurchases(signedData, new PurchaseVerifier.PurchaseCallback() {
				@Override
				public void onPurchaseVerified(PurchaseVerifier.PurchaseData purchase, String productId, BankCreditItem item) {
					BankAnalytics.getInstance().getManager(productId, false).reportIapPurchStateBlgSvc(signedData);
				}
			});
            // Called even when no purchase passed verification, so the subclass sees every state
            // change.
            purchaseStateChanged(startId, signedData, signature);
        } 
        
        /*
        * Reports the response code and passes it to {@link #checkResponseCode(long, ResponseCode)}.
        */
        else if ( Consts.ACTION_RESPONSE_CODE.equals(action) ) {
            // -1 finds no sent request, so only the missing analytics is logged and the code is
            // still checked.
            long requestId = intent.getLongExtra(Consts.EXTRA_REQUEST_ID, Consts.UNKNOWN_REQUEST_ID);
            try{
            	requestLock.acquireUninterruptibly();
            	Request existingRequest = sentRequests.get(requestId);
            	if (existingRequest != null){
            		existingRequest.analytics.reportIapRespCodeBlgSvc();
            	}
            	else{
            		Logger.debug("BillingService", "ACTION_RESPONSE_CODE unrecognised command (" + requestId + ". Cannot send analytics.");
            	}	
            }
            finally{
            	requestLock.release();
            }

            // Codes outside the known range become RESULT_ERROR.
            int responseCodeIndex = intent.getIntExtra(Consts.EXTRA_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal());
            ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);
            Logger.debug("BillingService", "ACTION_RESPONSE_CODE with code " + responseCodeIndex + "(" + responseCode + ") for request id " + requestId);
            checkResponseCode(requestId, responseCode);
        }
        Logger.debug("BillingService", "handleCommand done");
    }

    /**
     * Binds the service to the Market billing service using the service factory.
     */
    private boolean bindMarketService() {
    	try {
        	Logger.info("BillingService", "binding to Market billing service using factory " + this.serviceFactory.getClass().getSimpleName());
            // The service itself is the ServiceConnection, so onServiceConnected receives the
            // binder.
            if ( this.serviceFactory.bindService(this, this) ) {
                return true;
            } else {
            	Logger.error("BillingService", "Could not bind to service.");
            }
        } catch (SecurityException e) {
        	// A SecurityException from binding is treated the same as a failed bind.
        	Logger.error("BillingService", "Security exception: " + e);
        }
        return false;
    }

    /**
     * Checks if in-app billing is supported.
     *
     * @return true if in-app billing is supported.
     */
    @Override
    public boolean checkBillingSupported(IBankAnalyticsManager analytics) {
    	Logger.debug("BillingService", "Start checkBillingSupported.");
    	Request request = new CheckBillingSupported(analytics);
		return request.run();
    }

    /**
     * Initiates a request to purchase an item. Upon receipt of the purchase request,
     * Google Play displays a purchase dialog that enables a user to buy the item.
     *
     * @param productId The identifier of the product to be purchased.
     * @return true if the request is successfully sent to Google Play.
     */
    @Override
    public boolean requestPurchase(String productId, String payload) {
		Logger.debug("BillingService", "requestPurchase. developerPayload="+payload);
    	PayloadTranscoder transcoder = new PayloadTranscoder();
    	// The first part of the decoded payload names the analytics manager; the payload must
    	// decode, or this line fails.
    	String sourceId = transcoder.decodePayload(payload).first;
		IBankAnalyticsManager analytics = BankAnalytics.getInstance().getManager(sourceId, false);
		Request request = new RequestPurchase(analytics, productId, payload);
		return request.run();
    }

    /**
     * Requests transaction information for all managed items.
     *
     * @return true if the request is successfully sent to Google Play.
     */
    @Override
    public boolean restoreTransactions() {
    	Logger.debug("BillingService", "restoreTransactions.");
		// Flags passed as given to getCurrentManager; the same call elsewhere uses (true, false).
		IBankAnalyticsManager analytics = BankAnalytics.getInstance().getCurrentManager(true, true);
		Request request = new RestoreTransactions(analytics);
    	return request.run();
    }

    /**
     * Passes the response code to the sent request with the given id and
     * forgets that request.
     */
    protected void checkResponseCode(long requestId, ResponseCode responseCode) {
    	// Each response code is delivered once: the request is removed whether it was found or
    	// not.
    	Logger.debug("BillingService", "checkResponseCode: " + requestId);
		try{
			requestLock.acquireUninterruptibly();
        	Request request = sentRequests.get(requestId);
        	if ( request != null ) {
        		Logger.debug("BillingService", "Checking response code for " + request.getClass().getSimpleName() + ": " + responseCode);
        		request.onResponse(responseCode);
        	}
        	else {
        		Logger.debug("BillingService", "Unexpectedly received response code " + responseCode + " for unknown request " + requestId);
        	}
        	Logger.debug("BillingService", "mSentRequests.remove: " + requestId);
        	sentRequests.remove(requestId);
		}
		finally{
			requestLock.release();
		}
    }
    
    protected abstract void purchaseStateChanged(int startId, String signedData, String signature);

    /**
     * Sends queued requests in order; on the first failure it binds again and leaves the rest
     * queued.
     */
    private void runPendingRequests() {
    	Logger.debug("BillingService", "runPendingRequests.");
        int maxStartId = -1;
        for (Request request; (request = pendingRequests.peek()) != null; ) {
        	Logger.debug("BillingService", "Got request.");
            if (request.runIfConnected()) {
            	Logger.debug("BillingService", "runPendingRequests - removing");
                // Remove the request
                pendingRequests.remove();
                // The highest start id is kept because stopSelf(id) stops the service only if id
                // is the latest start.
                if ( maxStartId < request.getStartId() ) maxStartId = request.getStartId();
            } else {
                // Not connected, so bind again; the rest runs once connected.
                bindMarketService();
                return;
            }
        }
        Logger.debug("BillingService", "runPendingRequests - done");
        // Stays running when no sent request carried a start id (all were -1).
        if (maxStartId >= 0) {
        	// We successfully started up all our pending jobs, so we can shutdown.
        	Logger.info("BillingService", "stopping service, startId: " + maxStartId);
            stopSelf( maxStartId);
        }
    }

    protected Request getSentRequest(long requestId) {
    	Logger.debug("BillingService", "getSentRequest.");
		try {
			requestLock.acquireUninterruptibly();
			return sentRequests.get(requestId);
		}
		finally {
			requestLock.release();
		}
    }
    
    /**
     * Called when the Market billing service is connected; runs the pending requests.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
       	Logger.debug("BillingService", "Billing service connected");
        // The factory may return null; runPendingRequests then fails on the first request and
        // binds again.
        marketService = this.serviceFactory.makeService(service);
    	if (marketService == null) {
    		Logger.info("BillingService", "mService is null");
    	} else {
    		Logger.debug("BillingService", "Made service " + marketService.getClass().getSimpleName() + " using factory " + this.serviceFactory.getClass().getSimpleName());
    	}
        
        runPendingRequests();
    }

    /**
     * Called when the Market billing service is disconnected.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.warn("BillingService", "Billing service disconnected");
        // Queued requests stay in pendingRequests and are sent on the next connection.
        marketService = null;
    }
    
    @Override
    public void unbind() {
    	Logger.debug("BillingService", "unbind.");
        try {
        	// Unbinding when not bound throws IllegalArgumentException, which is ignored so
        	// onDestroy never fails on it.
        	unbindService(this);
        	Logger.debug("BillingService", "Service was unbinded.");
        } catch ( IllegalArgumentException e ) {
        	// Thrown if the service is not bound.
        }
    }
}
