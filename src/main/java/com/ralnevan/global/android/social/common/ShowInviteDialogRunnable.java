/*
 * Shows a Facebook feed dialog addressed to one recipient, as a Runnable that is skipped when the
 * activity is finishing. It builds feed parameters from the game and reward code, adds the
 * recipient under "to", and reports a share event; a failed report is only logged. It then
 * registers a session-step callback on the session impl. Next it either starts the session and
 * asks for publish_actions, or resumes the step when publish permission is already held. The
 * step's onSuccess opens the dialog, and cancels or errors from the step or the dialog reach the
 * invite callback as cancel or error statuses.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.SocialShareEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.us.android.data.RewardCampaignCode;

import java.util.Arrays;

final class ShowInviteDialogRunnable implements Runnable
{
    final Activity activity;
    final String eventParam;
    final Game game;
    final RewardCampaignCode rewardCode;
    final String recipientId;
    final FacebookSession.IShowInviteDialogCallback callback;
    final FacebookSessionImpl sessionImpl;
    
    ShowInviteDialogRunnable(final FacebookSessionImpl sessionImpl, final Activity activity, final Game game, final RewardCampaignCode rewardCode, final String recipientId, final String eventParam, final FacebookSession.IShowInviteDialogCallback callback) {
        this.sessionImpl = sessionImpl;
        this.activity = activity;
        this.game = game;
        this.rewardCode = rewardCode;
        this.recipientId = recipientId;
        this.eventParam = eventParam;
        this.callback = callback;
    }
    
    @Override
    public final void run() {
        // When the activity is finishing, nothing runs and the callback is never called.
        if (!this.activity.isFinishing()) {
            final Bundle feedParams = FacebookSessionImpl.buildFeedParams(this.sessionImpl, this.game, this.rewardCode);
            feedParams.putString("to", this.recipientId);
            try {
                // The event is reported before any permission request or dialog, so it is sent
                // even if the user cancels later.
                Ralnevan.__private.getEventReporter().report(new SocialShareEvent("facebookfriend", this.eventParam, this.rewardCode.getCode()));
            }
            catch (IEventReporter.EventReportException ex) {
                Logger.warn("FacebookSession", "Error sending event", ex);
            }
            // The step callback is set before the permission request or resume below, so it is in
            // place when either of them finishes.
            FacebookSessionImpl.setSessionStepCallback(this.sessionImpl, new FacebookSessionImpl.SessionStepCallback() {
                @Override
                public final void onCancel() {
                    ShowInviteDialogRunnable.this.callback.onComplete(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
                }
                
                @Override
                public final void onError(final Error error) {
                    ShowInviteDialogRunnable.this.callback.onComplete(CancelableAPIStatus.error, error);
                }
                
                @Override
                public final void onSuccess() {
                    new WebDialog.FeedDialogBuilder(ShowInviteDialogRunnable.this.activity, Session.getActiveSession(), feedParams).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public final void onComplete(final Bundle bundle, final FacebookException ex) {
                            // A cancel here carries FACEBOOK_CANCEL, where the self-share dialog
                            // uses USER_CANCELLED. The bundle is read only when no exception came.
                            if (ex instanceof FacebookOperationCanceledException || (ex == null && bundle.getString("post_id") == null)) {
                                ShowInviteDialogRunnable.this.callback.onComplete(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
                            }
                            else if (ex instanceof FacebookServiceException) {
                                // A service exception and any other exception both become
                                // FACEBOOK_ERROR wrapping the cause.
                                ShowInviteDialogRunnable.this.callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_ERROR, ex));
                            }
                            else if (ex != null) {
                                ShowInviteDialogRunnable.this.callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_ERROR, ex));
                            }
                            else {
                                ShowInviteDialogRunnable.this.callback.onComplete(CancelableAPIStatus.success, null);
                            }
                        }
                    }).build().show();
                }
            });
            // Without publish permission, the session is started before publish_actions is
            // requested on the active session. With it, the stored step is resumed directly.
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
