/*
 * Entry-point list activity that skips the network check and finishes itself in onReady when not
 * the task root. Both overrides are final, so subclasses can change neither.
 */
package com.ralnevan.global.android.activity;

import android.os.Bundle;

public class RalnevanMainListActivity extends RalnevanListActivity
{
    @Override
    protected final boolean isNetworkCheckEnabled() {
        return false;
    }
    
    @Override
    protected final void onReady(Bundle savedInstanceState) {
        RalnevanActivity.finishIfNotTaskRoot(this);
        super.onReady(savedInstanceState);
    }
}
