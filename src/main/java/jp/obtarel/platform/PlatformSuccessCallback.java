/*
 * Receives the results of PlatformProxy calls. Subclasses must implement onSuccess() and override
 * only the typed overloads and outcome methods that their call delivers, because the default
 * bodies do nothing and onError only logs the error description at debug level.
 */
package jp.obtarel.platform;

import android.util.Log;

import java.util.List;

public abstract class PlatformSuccessCallback
{
    private final static String TAG = "PlatformSuccessCallback";

    public void onSuccess(PlatformUser user) {}
	
    public void onSuccess(PlatformTransaction transaction) {}

    public void onSuccess(List<String> unused) {}
	
    public void onSuccess(PlatformBalanceButton balanceButton) {}

    public void onSuccess(boolean enabled) {}

    public void onSuccess(String verifier) {}

    public abstract void onSuccess();
	
    public void onError(PlatformError error) { 
        Log.d(TAG, "PlatformError : " + error.getDescription()); 
    }
	
    public void onCancel() {}
	
    public void onDismiss() {}
}
