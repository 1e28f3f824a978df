package com.ralnevan.android.sphybrid.command;

import android.app.ProgressDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.WGFError;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.dot.Dot;
import jp.obtarel.dot.NetworkUtil;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTransaction;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseItemCommand implements Command {
		
	/**
	 * Codes below are passed to the page as errorCode: 10002 for server, network, parse and
	 * platform failures, 10003 only when the user cancels the platform flow.
	 */
	private static String TAG = "PurchaseItemCommand";
	public static int ERROR_CODE_PURCHASING_FAILED = 10002;
	public static int ERROR_CODE_PURCHASING_CANCELED = 10003;
	
	/**
	 * Shared between execute and the callbacks; a new execute overwrites callbackId, so the
	 * callback of an earlier call that is still in flight reports to the newer page callback.
	 */
	private Dot activity;
	private String callbackId;
	private AsyncHttpClient client;
	private ProgressDialog mDialog;
	
	@Override
	public String getName() {
		return "/purchase_item";
	}

	@Override
	public String getJSInterface() {
		// The callback index is the registry length at call time, so indexes run 0, 1, 2 and so
		// on. billing_params is URI-encoded JSON, while the two paths go into the URL as given.
		// dispatchCompleteEvent treats any truthy errorCode as an error and builds {errorCode,
		// description}; a null errorCode gives error = null, and the page callback is called as
		// (error, resultString).
		return "(function(){" +
			    "window.sphybrid.purchaseCallback = document.createElement('div');" +
		
			    "window.sphybrid.purchaseItem = function(createTransactionPath, closeTransactionPath, billingParams, callback){" +
			      "  var callbackId = window.sphybrid.callbackRegistry.length;" +
			      "  window.sphybrid.callbackRegistry[callbackId] = callback;" +
			      "  location.href=\"sphybrid://" + this.getName() + "#" + 
			        "create_transaction_path=\" + createTransactionPath + \"" +
			        "&close_transaction_path=\" + closeTransactionPath + \"" +
			        "&billing_params=\" + encodeURIComponent(JSON.stringify(billingParams)) + \"" +
			        "&cbid=\" + callbackId;" +
			    "};" +
			    
				"window.sphybrid.purchaseCallback.addEventListener('onPurchaseComplete', function(event) {" +
					"  window.sphybrid.callbackRegistry[event.callbackId].call(this, event.error, event.resultString);" +
				"}, false);" +
				"window.sphybrid.purchaseCallback.dispatchCompleteEvent = function(callbackId, errorCode, description, resultString){" +
				 " var onCompleteEvent = document.createEvent(\"Event\");" +
					" onCompleteEvent.initEvent(\"onPurchaseComplete\", true, true);" +
					" onCompleteEvent.callbackId = callbackId;" +
				  " if(errorCode){" +
				"  onCompleteEvent.error = {};" +
				"  onCompleteEvent.error.errorCode = errorCode;" +
				"  onCompleteEvent.error.description = description;" +
				" } else {" +
				"  onCompleteEvent.error = null;" +
				" }" +
					" onCompleteEvent.resultString = resultString;" +
				"  window.sphybrid.purchaseCallback.dispatchEvent(onCompleteEvent);" +
				"};" +
			  " })();";
	}
	
	@Override
	public void execute(final Dot activity, final Map<String, String> params) {

		this.activity = activity;

		// A new basic-auth client is created on every execute and used for both server requests.
		client = NetworkUtil.createAsyncHttpClientWithBasicAuth(activity);

		activity.getGameViewController().addMaskView();
		
		// The dialog is built once per command instance, cannot be dismissed by the user, and is
		// reused on later executes.
		if (mDialog == null) {
			mDialog = new ProgressDialog(activity);
			mDialog.setCancelable(false);
		}
		mDialog.setMessage("Creating transaction...");
	    mDialog.show();

		this.callbackId = params.get("cbid");

		// When offline, no request is made; notifyError still dismisses the dialog and removes the
		// mask that were just shown.
		if (!NetworkUtil.isNetworkConnectedOrConnecting(activity)) { 
			notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, "network connection is unavailable"));
		}else{
			// The page sends paths only; AppConfig turns them into full game-server URLs.
			final String createTransactionURL = AppConfig.makeGameServerURL(params.get("create_transaction_path"));
			final String closeTransactionURL  = AppConfig.makeGameServerURL(params.get("close_transaction_path"));
			final String billingParams        = params.get("billing_params");

			Log.d(TAG, "execute PurchaseItemCommand");

			createTransaction(createTransactionURL, closeTransactionURL, billingParams);
		}
	}
	
	public void createTransaction(final String createTransactionURL, final String closeTransactionURL, final String billingParams){
		
		Log.v(TAG, "begin createTransaction");
		
		// The single itemData entry carries the billing JSON string unchanged and is sent as a
		// query parameter of the GET.
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("itemData", billingParams);
		RequestParams params = new RequestParams();
		for (String key : paramMap.keySet()){
			params.put(key, paramMap.get(key));
		}

		Log.v(TAG, "Url: " + createTransactionURL);
		Log.v(TAG, "params: " + params.toString());

		client.get(createTransactionURL, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				JSONObject json;

				try {
					json = new JSONObject(response);
					
					// optBoolean yields false when "success" is missing or not a boolean, so such
					// a response counts as a failed purchase.
					boolean success = json.optBoolean("success");
					
					if (!success) { 
						notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, "purchasing item failed"));
					}else{

						// optString gives an empty string when transactionId is missing, and that
						// empty id is still passed on to the platform.
						String transactionID = json.optString("transactionId");
						Log.i(TAG, success + ":" + transactionID);
						continueTransaction(transactionID, closeTransactionURL, billingParams);
					}
					
				} catch (JSONException e) {
					
					// Malformed JSON is reported through the same path as a network failure, with
					// the exception text as description.
					onFailure(e, "");
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, String response) {
				Log.e(TAG, throwable.toString());
				notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, throwable.toString()));
			}
		});
		
	}
	
	public void continueTransaction(final String transactionID, final String closeTransactionURL, final String billingParams){
		
		// The dialog is hidden while the platform purchase UI is up; closeTransaction shows it
		// again.
		mDialog.dismiss();

		
		PlatformProxy.continueTransaction(activity, transactionID, new PlatformSuccessCallback() {
			
			@Override
			public void onSuccess() {
				// unused
			}
			
			@Override
			public void onSuccess(PlatformTransaction transaction) {
				Log.v(TAG, "continueTransaction Success:" + transaction.getId());

				// The close request uses the id from the platform's transaction object, not the
				// one the game server returned.
				closeTransaction(transaction.getId(), closeTransactionURL, billingParams);
			}
			
			@Override
			public void onError(PlatformError error) {
				Log.v(TAG, "continueTransaction Error:" + error.toString());
				// cancel transaction
				cancelTransaction(transactionID);
				notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, error.getDescription()));
			}
			
			@Override
			public void onCancel() {
				Log.v(TAG, "continueTransaction cancel");
				// cancel transaction
				cancelTransaction(transactionID);
				notifyError(new WGFError(ERROR_CODE_PURCHASING_CANCELED, "purchasing canceled"));
			}
		});
		
	}
	
	public void closeTransaction(final String transactionID, final String closeTransactionURL, final String billingParams){
		
		// After execute the dialog already exists, so normally only the message changes here.
		if (mDialog == null) {
			mDialog = new ProgressDialog(activity);
			mDialog.setCancelable(false);
		}
		
		mDialog.setMessage("Closing transaction...");
		mDialog.show();
		
		Log.v(TAG, "begin closeTransaction");
		
		HashMap<String, String> paramMap = new HashMap<String, String>();
		// The close call sends both the transaction id and the same billing JSON that the create
		// call sent.
		paramMap.put("transactionId", transactionID);
		paramMap.put("itemData", billingParams);
		RequestParams params = new RequestParams();
		for (String key : paramMap.keySet()){
			params.put(key, paramMap.get(key));
		}

		Log.v(TAG, "Url: " + closeTransactionURL);
		Log.v(TAG, "Params: " + params.toString());
		
		client.get(closeTransactionURL, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				JSONObject json;

				try {
					json = new JSONObject(response);
					
					boolean success = json.optBoolean("success");
					
					if (!success) {
						notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, "purchasing item failed"));
					}else{
						
						Log.i(TAG, "closeTransaction success: " + success + ":" + transactionID);
						// On success the whole close response body, not just the parsed fields,
						// becomes the page's resultString.
						notifySuccess(response);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(e, "");
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, String response) {
				Log.e(TAG, throwable.toString());
				notifyError(new WGFError(ERROR_CODE_PURCHASING_FAILED, throwable.toString()));
			}
		});
	}
	
	
	
	public void notifySuccess(String resultString){
		// errorCode == null -> success
		String errorCode = "null";
		String description = "null";
		notifyComplete(errorCode, description, resultString);
	}
	
	public void notifyError(WGFError error){
		// Errors always carry an empty resultString, so the page can tell success only from error
		// being null.
		String resultString = "";
		notifyComplete(String.valueOf(error.getCode()), error.getDescription(), resultString);
	}
	
	private void notifyComplete(String errorCode, String description, String resultString) {

		// Runs for both outcomes: the dialog and mask go away, and the balance button is refreshed
		// after a purchase attempt.
		mDialog.dismiss();

		activity.getGameViewController().removeMaskView();

		activity.getGameViewController().updateBalanceButton();
		
		// Backslashes are doubled before quotes are escaped, so the added backslashes are not
		// doubled again; it's becomes it\'s inside the single-quoted JS argument.
		String escapedDescription = description == null ? null : description.replace("\\", "\\\\").replace("'", "\\'");
		String escapedResultString = resultString.replace("\\", "\\\\").replace("'", "\\'");
		activity.getGameViewController().getWebView().invokeJS("if(window.sphybrid && window.sphybrid.purchaseCallback) " +
						 " window.sphybrid.purchaseCallback.dispatchCompleteEvent("+callbackIdLiteral(this.callbackId)+"," + errorCode + ",'" + escapedDescription + "','" + escapedResultString + "');");
	}

	/**
	 * Re-renders the cbid as a parsed long, so only digits or the literal null reach the script;
	 * "3" becomes 3, while a missing or non-numeric value becomes null.
	 */
	private static String callbackIdLiteral(String callbackId) {
		try {
			return String.valueOf(Long.parseLong(callbackId));
		} catch (NumberFormatException e) {
			return "null";
		}
	}
	
	/**
	 * Cancellation results are only logged; nothing here reaches the page.
	 */
	private static void cancelTransaction(final String transactionId) {
		PlatformProxy.cancelTransaction(transactionId, new PlatformSuccessCallback() {
			
			@Override
			public void onSuccess() {
				// unused
			}
			
			@Override
			public void onSuccess(PlatformTransaction transaction) {
				Log.d(TAG, "canceled transation : " + transaction.getId());
			}
			
			@Override
			public void onError(PlatformError error) {
				Log.w(TAG, "cancel transaction error");
			}
		});	
	}
	
}
