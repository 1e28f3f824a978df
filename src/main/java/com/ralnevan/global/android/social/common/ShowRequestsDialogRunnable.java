/*
 * Shows a Facebook requests dialog with the caller's bundle as its parameters, as a Runnable that
 * does nothing while the activity is finishing. It follows the invite flow's order. It registers a
 * session-step callback first, and then either starts the session and requests publish_actions or
 * resumes the step, and the step's success opens the dialog. No event is reported, and the
 * dialog's result bundle is never read, so only the exception decides between cancel, error and
 * success.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

import java.util.Arrays;

final class ShowRequestsDialogRunnable implements Runnable
{
    final Activity activity;
    /**
     * These are the requests dialog's parameters, passed to the builder as given.
     */
    final Bundle bundle;
    final FacebookSession.IShowRequestsDialogCallback callback;
    final FacebookSessionImpl sessionImpl;
    
    ShowRequestsDialogRunnable(final FacebookSessionImpl sessionImpl, final Activity activity, final Bundle bundle, final FacebookSession.IShowRequestsDialogCallback callback) {
        this.sessionImpl = sessionImpl;
        this.activity = activity;
        this.bundle = bundle;
        this.callback = callback;
    }
    
    @Override
    public final void run() {
        if (!this.activity.isFinishing()) {
            // The step callback is registered before the permission request or resume below, so it
            // is ready when that step completes.
            FacebookSessionImpl.setSessionStepCallback(this.sessionImpl, new FacebookSessionImpl.SessionStepCallback() {
                @Override
                public final void onCancel() {
                    ShowRequestsDialogRunnable.this.callback.onComplete(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
                }
                
                @Override
                public final void onError(final Error error) {
                    ShowRequestsDialogRunnable.this.callback.onComplete(CancelableAPIStatus.error, error);
                }
                
                @Override
                public final void onSuccess() {
                    new WebDialog.RequestsDialogBuilder(ShowRequestsDialogRunnable.this.activity, Session.getActiveSession(), ShowRequestsDialogRunnable.this.bundle).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public final void onComplete(final Bundle bundle, final FacebookException ex) {
                            // The result bundle shadows the field and is not inspected. With no
                            // exception, the dialog counts as a success whatever the bundle holds.
                            if (ex instanceof FacebookOperationCanceledException) {
                                ShowRequestsDialogRunnable.this.callback.onComplete(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
                            }
                            else if (ex instanceof FacebookServiceException) {
                                // A service exception and any other exception both map to
                                // FACEBOOK_ERROR wrapping the cause.
                                ShowRequestsDialogRunnable.this.callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_ERROR, ex));
                            }
                            else if (ex != null) {
                                ShowRequestsDialogRunnable.this.callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_ERROR, ex));
                            }
                            else {
                                ShowRequestsDialogRunnable.this.callback.onComplete(CancelableAPIStatus.success, null);
                            }
                        }
                    }).build().show();
                }
            });
            // Without publish permission, the session is started and publish_actions is requested.
            // Otherwise the stored step resumes at once.
            if (!FacebookSessionImpl.hasPublishPermissions()) {
                this.sessionImpl.startSession(this.activity);
                Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(this.activity, Arrays.asList("publish_actions")));
            }
            else {
                FacebookSessionImpl.resumeSessionStep(this.sessionImpl);
            }
        }
    }
}
