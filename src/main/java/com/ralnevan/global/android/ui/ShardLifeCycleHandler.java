package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.activity.ActivityNetworkChecker;

/**
 * A shard: the part of a screen that runs inside a host, either a ShardHostActivity (which forwards
 * its lifecycle here) or an activity's ActivityLifeCycleEmitter. Each forwarded event is passed on
 * to its hook of the same name ending in 2 (onStart to onStart2, ...), which shards override; the
 * host's onReady creates the shard through onCreate2.
 */
@PrivateAPI
public class ShardLifeCycleHandler extends ActivityLifeCycleListener {

    /**
     * The host activity is ready (past its network check). A saved state means the host was made
     * again, so the shard is attached to a new activity first.
     */
    public void onReady(Bundle savedInstanceState, Activity activity) {
        // A saved state means the activity was recreated. The shard is attached to it before
        // onCreate2, so creation already sees the new activity.
        if (savedInstanceState != null) {
            onActivityAttached(activity);
        }
        // The shard's own creation runs from onReady, not onCreate, so it waits until the network
        // check has passed.
        onCreate2(savedInstanceState, activity);
    }

    /** The host has no network: by default it shows what any SDK activity shows. */
    public void showNoNetworkMessage(Activity activity) {
        // Shards may override this to show their own message instead.
        new ActivityNetworkChecker().showNoNetworkError(activity);
    }

    /** The shard now runs in the given activity, made after the one it started in. */
    public void onActivityAttached(Activity activity) {
    }

    /** The host activity was created. */
    public void onActivityCreated(Bundle savedInstanceState, Activity activity) {
    }

    /** The user logged in, for a shard registered with Ralnevan.__private.registerLifeCycleHandler. */
    public void onRalnevanLogin() {
    }

    /** Asks the shard to finish its work in the given activity. */
    public void onFinish(Activity activity) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Activity activity) {
        // This only tells the shard the host exists. onCreate2 comes later, from onReady.
        onActivityCreated(savedInstanceState, activity);
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        // Each of the following overrides forwards unchanged to the hook with the same name ending
        // in 2. All of those hooks do nothing by default.
        onSaveInstanceState2(instanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle instanceState) {
        onRestoreInstanceState2(instanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        onPostCreate2(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        onPostResume2();
    }

    @Override
    public void onStart() {
        onStart2();
    }

    @Override
    public void onResume() {
        onResume2();
    }

    @Override
    public void onRestart() {
        onRestart2();
    }

    @Override
    public void onPause() {
        onPause2();
    }

    @Override
    public void onStop() {
        onStop2();
    }

    @Override
    public void onDestroy() {
        onDestroy2();
    }

    @Override
    public void onUserLeaveHint() {
        onUserLeaveHint2();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        onNewIntent2(newIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        onConfigurationChanged2(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        onActivityResult2(requestCode, resultCode, result);
    }

    public void onCreate2(Bundle savedInstanceState, Activity activity) {
    }

    public void onSaveInstanceState2(Bundle instanceState) {
    }

    public void onRestoreInstanceState2(Bundle instanceState) {
    }

    public void onPostCreate2(Bundle savedInstanceState) {
    }

    public void onPostResume2() {
    }

    public void onStart2() {
    }

    public void onResume2() {
    }

    public void onRestart2() {
    }

    public void onPause2() {
    }

    public void onStop2() {
    }

    public void onDestroy2() {
    }

    public void onUserLeaveHint2() {
    }

    public void onNewIntent2(Intent newIntent) {
    }

    public void onConfigurationChanged2(Configuration newConfig) {
    }

    public void onActivityResult2(int requestCode, int resultCode, Intent result) {
    }
}
