/*
 * Entry-point variant of RalnevanActivity that skips the network check. In onReady it finishes
 * itself when it is not the task root, before the normal onReady runs.
 */
package com.ralnevan.global.android.activity;

import android.os.Bundle;

public class RalnevanMainActivity extends RalnevanActivity
{
    @Override
    protected boolean isNetworkCheckEnabled() {
        return false;
    }
    
    @Override
    public void onReady(Bundle savedInstanceState) {
        finishIfNotTaskRoot(this);
        super.onReady(savedInstanceState);
    }
}
