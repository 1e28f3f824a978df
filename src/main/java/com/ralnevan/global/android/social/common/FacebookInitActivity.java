/*
 * Hosts Facebook authorisation through the shared session singleton. On first creation it starts
 * the session and auth with request code 12345, and every activity result is forwarded to that
 * session before the activity finishes. When re-created from saved state, it skips auth and passes
 * itself a cancelled result with the same code, so the session still receives an outcome.
 */
package com.ralnevan.global.android.social.common;

import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.activity.RalnevanActivity;
import com.ralnevan.global.android.util.Logger;

@PrivateAPI
public class FacebookInitActivity extends RalnevanActivity {
    
    private boolean resultReceived = false;
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (savedInstanceState == null) {
            FacebookSession session = FacebookSessionSingleton.getInstance();
            session.startSession(this);
            session.startFacebookAuth(this, 12345);   
        } else {
            Logger.info("FacebookInitActivity", "Re-created after being destroyed - skip auth");
            onActivityResult(12345, RESULT_CANCELED, null);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FacebookSession session = FacebookSessionSingleton.getInstance();
        session.onActivityResult(this, requestCode, resultCode, data);
        
        resultReceived = true;
        finish();
    }
    
    /**
     * Lets outside code close the activity when no result has arrived yet; once onActivityResult
     * has run, this does nothing.
     */
    public void finishIfNotAuthorized() { 
        if (!resultReceived) {
            Logger.warn("FacebookInitActivity", "No FB app installed or SSO not enabled - manually finishing FacebookInitActivity");
            finish();
        }
    }
}
