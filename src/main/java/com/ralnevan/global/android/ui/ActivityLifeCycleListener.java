/*
 * Base class with an empty body for every life-cycle hook, so a listener overrides only the events
 * it cares about. ActivityLifeCycleEmitter calls these hooks.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;

@PrivateAPI
public class ActivityLifeCycleListener {
	/**
	 * Only this hook receives the Activity itself, so a listener that needs the host must keep it
	 * from here.
	 */
	public void onCreate(Bundle savedInstanceState, Activity activity) {}
	
	public void onSaveInstanceState(Bundle instanceState) {}
	
	public void onRestoreInstanceState(Bundle instanceState) {}

	public void onPostCreate(Bundle savedInstanceState) {}

	public void onPostResume() {}
	
	public void onStart() {}
	
	public void onResume() {}
	
	public void onRestart() {}
	
	public void onPause() {}
	
	public void onStop(){}
	
	public void onDestroy() {}
	
	public void onUserLeaveHint() {}

	public void onNewIntent(Intent newIntent) {}
	
	public void onConfigurationChanged(Configuration newConfig) {}
	
	public void onActivityResult(int requestCode, int resultCode, Intent result) {}

	public void onBackPressed() {}

    public void onLowMemory() {}
}
