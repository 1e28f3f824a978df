package jp.obtarel.dot;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The game page's Facebook functions over the Facebook SDK's Session: opening a session for read
 * or publish, its state, token, permissions and expiry, the requests dialog, and closing it. The
 * session is kept in mSession (also the SDK's active session) and saved with the activity's state.
 */
public class FacebookBridge {
	private static final String TAG = "FacebookBridge";
	/**
	 * One permission; containsAll checks that an open session already has it.
	 */
	private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

	public interface stateListener {
		void onSessionState(SessionState state);
	}

	public interface requestDialogListener {
		/**
		 * result is null when no request was sent (cancelled, failed, or no open session).
		 */
		void onCompleted(String result);
	}

	/**
	 * Static, so every FacebookBridge instance shares one session, listener and read permissions.
	 */
	private static Session mSession;
	/**
	 * Empty until setPermissions, so a read open asks for no extra permissions.
	 */
	private static List<String> readPermissions = new ArrayList<String>();
	/**
	 * The page's open that waits for its result; answered once, when the session is opened or
	 * closed.
	 */
	private static stateListener pendingListener;

	public static final Session.StatusCallback sessionStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.d(TAG, "session state " + state + (exception != null ? " " + exception : ""));
			// Intermediate states such as OPENING are passed over. The listener is cleared before
			// it is called, so a listener that opens again is waited for anew.
			if (pendingListener != null && (state.isOpened() || state.isClosed())) {
				stateListener listener = pendingListener;
				pendingListener = null;
				listener.onSessionState(state);
			}
		}
	};

	public static Session.StatusCallback getSessionStatusCallback() {
		return sessionStatusCallback;
	}

	public static Session getmSession() {
		return mSession;
	}

	/**
	 * Takes the SDK's active session, or the one saved in the activity's state. Without either,
	 * no session exists until the page opens one.
	 */
	public static void initFacebookBridge(Activity activity, Bundle savedInstanceState) {
		mSession = Session.getActiveSession();
		if (mSession == null && savedInstanceState != null) {
			// A restored session reports to the same callback as the one opened here.
			mSession = Session.restoreSession(activity, null, sessionStatusCallback, savedInstanceState);
			if (mSession != null) {
				Session.setActiveSession(mSession);
			}
		}
	}

	public static void saveSession(Bundle outState) {
		if (mSession != null) {
			Session.saveSession(mSession, outState);
		}
	}

	public void openSessionForRead(Activity activity, String applicationId, stateListener listener) {
		openSession(activity, applicationId, listener, false);
	}

	public void openSessionForPublish(Activity activity, String applicationId, stateListener listener) {
		openSession(activity, applicationId, listener, true);
	}

	/**
	 * An open session answers at once (for publish, after asking for the publish permission if
	 * it lacks it); a closed or missing one is replaced by a new session for applicationId, which
	 * opens from the token cache or through the SDK's login.
	 */
	private void openSession(Activity activity, String applicationId, stateListener listener, boolean publish) {
		// This is set before any branch so the at-once answer below reaches this listener; a
		// listener still waiting is replaced.
		pendingListener = listener;

		if (mSession != null && mSession.isOpened()) {
			// The grant arrives as an opened state through the callback, which answers the
			// listener then.
			if (publish && !mSession.getPermissions().containsAll(PUBLISH_PERMISSIONS)) {
				mSession.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, PUBLISH_PERMISSIONS).setCallback(sessionStatusCallback));
			} else {
				// This answers synchronously with the current opened state.
				sessionStatusCallback.call(mSession, mSession.getState(), null);
			}
			return;
		}

		if (mSession != null && mSession.getState() == SessionState.OPENING) {
			// The open under way answers the new listener.
			return;
		}

		// A session that is created but not opened, or is opened from the token cache, is reused;
		// only a missing or closed one is replaced.
		if (mSession == null || mSession.isClosed()) {
			mSession = new Session.Builder(activity).setApplicationId(applicationId).build();
			Session.setActiveSession(mSession);
		}

		Session.OpenRequest request = new Session.OpenRequest(activity).setCallback(sessionStatusCallback);
		if (publish) {
			// A publish open asks only for publish_actions; readPermissions are not part of it.
			mSession.openForPublish(request.setPermissions(PUBLISH_PERMISSIONS));
		} else {
			mSession.openForRead(request.setPermissions(readPermissions));
		}
	}

	public boolean isSessionOpened() {
		return mSession != null && mSession.isOpened();
	}

	public String getAccessToken() {
		return isSessionOpened() ? mSession.getAccessToken() : null;
	}

	public List<String> getPermissions() {
		return isSessionOpened() ? mSession.getPermissions() : null;
	}

	public Date getExpirationDate() {
		return isSessionOpened() ? mSession.getExpirationDate() : null;
	}

	/**
	 * The read permissions for the next open; an open session is asked for them now.
	 */
	public void setPermissions(Activity activity, List<String> permissions) {
		readPermissions = permissions;
		if (isSessionOpened()) {
			mSession.requestNewReadPermissions(new Session.NewPermissionsRequest(activity, permissions));
		}
	}

	/**
	 * Shows the SDK's requests dialog with the title and message. The listener gets the ids of the
	 * friends the request went to, comma separated.
	 */
	public void sendRequestDialog(Activity activity, String title, String message, final requestDialogListener listener) {
		if (!isSessionOpened()) {
			listener.onCompleted(null);
			return;
		}

		WebDialog dialog = new WebDialog.RequestsDialogBuilder(activity, mSession, new Bundle())
				.setTitle(title)
				.setMessage(message)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// A dialog closed without sending carries no "request" value.
						if (error != null || values == null || values.getString("request") == null) {
							listener.onCompleted(null);
							return;
						}
						StringBuilder to = new StringBuilder();
						// Recipients come as to[0], to[1], and so on up to the first missing
						// index: to[0]=11 and to[1]=22 give "11,22"; none gives "".
						for (int i = 0; values.containsKey("to[" + i + "]"); i++) {
							if (i > 0) {
								to.append(',');
							}
							to.append(values.getString("to[" + i + "]"));
						}
						listener.onCompleted(to.toString());
					}
				})
				.build();
		dialog.show();
	}

	public void closeAndClearTokenInformation() {
		if (mSession != null) {
			// mSession stays set but closed, so the next open builds a new session.
			mSession.closeAndClearTokenInformation();
		}
	}
}
