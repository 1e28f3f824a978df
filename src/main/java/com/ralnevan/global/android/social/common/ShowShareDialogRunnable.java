/*
 * Opens a Facebook feed dialog to post on the user's own feed, as a Runnable that is skipped while
 * the activity is finishing. It builds feed parameters from the game and reward code and reports a
 * facebookself share event; a failed report is only logged. It then shows the dialog at once on
 * the active session, with no session step and no permission request. The dialog's completion is
 * mapped to cancel, error or success on the share callback.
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

final class ShowShareDialogRunnable implements Runnable
{
    final Activity activity;
    final String eventParam;
    final Game game;
    final RewardCampaignCode rewardCode;
    final FacebookSession.IShowShareDialogCallback callback;
    final FacebookSessionImpl sessionImpl;
    
    ShowShareDialogRunnable(final FacebookSessionImpl sessionImpl, final Activity activity, final Game game, final RewardCampaignCode rewardCode, final String eventParam, final FacebookSession.IShowShareDialogCallback callback) {
        this.sessionImpl = sessionImpl;
        this.activity = activity;
        this.game = game;
        this.rewardCode = rewardCode;
        this.eventParam = eventParam;
        this.callback = callback;
    }
    
    @Override
    public final void run() {
        if (!this.activity.isFinishing()) {
            // No recipient is added, so the dialog posts with the parameters exactly as
            // buildFeedParams returns them.
            final Bundle feedParams = FacebookSessionImpl.buildFeedParams(this.sessionImpl, this.game, this.rewardCode);
            try {
                // The event is sent before the dialog opens, so a later cancel still leaves it
                // reported.
                Ralnevan.__private.getEventReporter().report(new SocialShareEvent("facebookself", this.eventParam, this.rewardCode.getCode()));
            }
            catch (IEventReporter.EventReportException ex) {
                Logger.warn("FacebookSession", "Error sending event", ex);
            }
            new WebDialog.FeedDialogBuilder(this.activity, Session.getActiveSession(), feedParams).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public final void onComplete(final Bundle bundle, final FacebookException ex) {
                    // A cancel is detected first, and a null post_id counts as a cancel as well.
                    // The bundle is read only without an exception: with one it is null.
                    if (ex instanceof FacebookOperationCanceledException || (ex == null && bundle.getString("post_id") == null)) {
                        // This cancel uses USER_CANCELLED, while the invite and requests flows use
                        // FACEBOOK_CANCEL.
                        ShowShareDialogRunnable.this.callback.onComplete(CancelableAPIStatus.cancel, new Error(ErrorMap.USER_CANCELLED));
                    }
                    else if (ex instanceof FacebookServiceException) {
                        // A service exception and any other exception both become FACEBOOK_ERROR
                        // wrapping the cause.
                        ShowShareDialogRunnable.this.callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_ERROR, ex));
                    }
                    else if (ex != null) {
                        ShowShareDialogRunnable.this.callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_ERROR, ex));
                    }
                    else {
                        // This branch is reached only when there is no exception and a post_id is
                        // present, and it gives a null error.
                        ShowShareDialogRunnable.this.callback.onComplete(CancelableAPIStatus.success, null);
                    }
                }
            }).build().show();
        }
    }
}
