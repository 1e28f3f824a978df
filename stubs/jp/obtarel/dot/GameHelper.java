package jp.obtarel.dot;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play Games' sign-in helper (GameHelper of the Play Games BaseGameUtils, as
 * the game keeps it in its own package). There are no Play services here: sign-in connects the
 * stand-in client and reports success on the main looper, unless a run has set
 * nextSignInFailure, which is then reported (once) as the sign-in error.
 */
public class GameHelper {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    public static class SignInFailureReason {
        private final int mServiceErrorCode;

        public SignInFailureReason(int serviceErrorCode) {
            mServiceErrorCode = serviceErrorCode;
        }

        @Override
        public String toString() {
            return "SignInFailureReason(serviceErrorCode=" + mServiceErrorCode + ")";
        }
    }

    /** The failure the next sign-in reports instead of succeeding; null for success. */
    public static SignInFailureReason nextSignInFailure = null;

    private final GoogleApiClient mApiClient = new GoogleApiClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GameHelperListener mListener;
    private SignInFailureReason mSignInFailureReason;

    public GameHelper(Activity activity) {
    }

    public void setListener(GameHelperListener listener) {
        mListener = listener;
    }

    public GoogleApiClient getApiClient() {
        return mApiClient;
    }

    public boolean isSignedIn() {
        return mApiClient.isConnected();
    }

    public SignInFailureReason getSignInError() {
        return mSignInFailureReason;
    }

    /**
     * Empty: the Play Games helper connects here for automatic sign-in, so this stub signs in only
     * through beginUserInitiatedSignIn.
     */
    public void onStart(Activity activity) {
    }

    /**
     * Empty, so the client stays connected across stops, where the Play Games helper disconnects.
     */
    public void onStop() {
    }

    public void beginUserInitiatedSignIn() {
        final SignInFailureReason failure = nextSignInFailure;
        nextSignInFailure = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSignInFailureReason = failure;
                if (failure == null) {
                    mApiClient.connect();
                }
                if (mListener != null) {
                    if (failure == null) {
                        mListener.onSignInSucceeded();
                    } else {
                        mListener.onSignInFailed();
                    }
                }
            }
        });
    }

    public void signOut() {
        mApiClient.disconnect();
    }
}
