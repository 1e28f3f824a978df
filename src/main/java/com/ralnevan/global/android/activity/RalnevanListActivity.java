/*
 * ListActivity counterpart of RalnevanActivity. onCreate runs super.onCreate and then the shared
 * ActivityNetworkChecker sequence, calling the overridable onReady only when restore and the
 * optional network check pass. Saved state carries the encrypted init data through
 * RalnevanActivity.saveInitState, and pause and resume are forwarded to the shared instance.
 */
package com.ralnevan.global.android.activity;

import android.app.ListActivity;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;

public class RalnevanListActivity extends ListActivity
{
    private final ActivityNetworkChecker networkChecker = new ActivityNetworkChecker();
    
    protected boolean isNetworkCheckEnabled() {
        return true;
    }
    
    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        networkChecker.checkNetworkOnCreate(this, isNetworkCheckEnabled(), savedInstanceState, new ActivityNetworkChecker.IOnCreateCallback() {
            @Override
            public final void onReady(Bundle savedInstanceState) {
                RalnevanListActivity.this.onReady(savedInstanceState);
            }
        });
    }
    
    protected void onReady(Bundle savedInstanceState) {}
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        RalnevanActivity.saveInitState(this, outState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Ralnevan.getInstance().onPause();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        Ralnevan.getInstance().onResume();
    }
}
