/*
 * Activity that hands each life-cycle callback to a ShardLifeCycleHandler set by a subclass.
 * onPreCreate runs initShard, createShard and setupShard in that order. One of them must call
 * setShard or setLifeCycleHandler, because the overrides below use lifeCycleHandler without a null
 * check. Starting callbacks call super first, then the handler. Pause, stop, destroy and
 * user-leave-hint call the handler first, then super.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.activity.ActivityNetworkChecker;
import com.ralnevan.global.android.activity.RalnevanActivity;

@PrivateAPI
public class ShardHostActivity extends RalnevanActivity {
    
	private ShardLifeCycleHandler lifeCycleHandler;
	
	@Override
	protected ActivityNetworkChecker getNetworkChecker() {
		// The handler is read when the error is shown, not when the checker is built, so it uses
		// whichever handler is set at that moment.
		return new ActivityNetworkChecker() {
            @Override
            public final void showNoNetworkError(final Activity sender) {
            	getLifeCycleHandler().showNoNetworkMessage(sender);
            }
        };
	}
	
	protected void setLifeCycleHandler(ShardLifeCycleHandler lifeCycleHandler) {
		this.lifeCycleHandler = lifeCycleHandler;
	}
	
	protected ShardLifeCycleHandler getLifeCycleHandler() {
		return this.lifeCycleHandler;
	}

	/**
	 * Same as setLifeCycleHandler, under a shorter name.
	 */
	protected void setShard(ShardLifeCycleHandler shard) {
		setLifeCycleHandler(shard);
	}

	/**
	 * Subclasses make their shard in one of these hooks (or in their own onPreCreate), which run
	 * before the activity is created, so the handler is set before any lifecycle callback.
	 */
	@Override
	protected void onPreCreate() {
		super.onPreCreate();
		initShard();
		createShard();
		setupShard();
	}

	protected void initShard() {}

	protected void createShard() {}

	protected void setupShard() {}

	/** Called with the state the activity restores. */
	protected void restoreState(Bundle bundle) {}

	@Override
	protected void onReady(Bundle savedInstanceState) {
		super.onReady(savedInstanceState);
		// The handler receives this activity along with the saved state.
		lifeCycleHandler.onReady(savedInstanceState, this);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		lifeCycleHandler.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		lifeCycleHandler.onPostResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);
		lifeCycleHandler.onSaveInstanceState(instanceState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle instanceState) {
		super.onRestoreInstanceState(instanceState);
		// Subclass state is restored before the handler sees the bundle.
		restoreState(instanceState);
		lifeCycleHandler.onRestoreInstanceState(instanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		lifeCycleHandler.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		lifeCycleHandler.onResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		lifeCycleHandler.onRestart();
	}
	
	@Override
	protected void onPause() {
		// The handler runs before super, while the activity has not yet gone through its own
		// pause.
		lifeCycleHandler.onPause();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		lifeCycleHandler.onStop();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// The handler tears down first, while the activity is still whole.
		lifeCycleHandler.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onUserLeaveHint() {
		lifeCycleHandler.onUserLeaveHint();
		super.onUserLeaveHint();
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		lifeCycleHandler.onNewIntent(newIntent);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        lifeCycleHandler.onConfigurationChanged(newConfig);
    }

    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		lifeCycleHandler.onActivityResult(requestCode, resultCode, result);
	}
}
