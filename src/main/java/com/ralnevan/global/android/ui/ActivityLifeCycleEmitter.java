/*
 * Forwards Activity life-cycle events from one host to a list of ActivityLifeCycleListener
 * objects. It also keeps a static map from each host's ComponentName to its emitter so other code
 * can find it. Building an emitter registers it; the host then calls the on* methods, and each
 * passes its arguments to every listener in the order they were added.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The {@link ActivityLifeCycleEmitter} emits life-cycle callbacks for Activities.
 */
@PublicAPI
public class ActivityLifeCycleEmitter {
	/**
	 * Copy-on-write list: a listener that adds or removes listeners inside a callback doesn't
	 * disturb the running loop. The change applies from the next event.
	 */
	private List<ActivityLifeCycleListener> listeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();
	/**
	 * Shared by all instances and guarded by the static synchronized methods below. It holds one
	 * emitter per component name.
	 */
	private static Map<ComponentName, ActivityLifeCycleEmitter> emitters = 
			new HashMap<ComponentName, ActivityLifeCycleEmitter>(); 
	
	/**
	 * Constructs an ActivityLifeCycleEmitter that is associated with
	 * an activity.
	 * @param hostActivity activity to be associated with the life cycle emitted.
	 */
	public ActivityLifeCycleEmitter(final Activity hostActivity){
		// The emitter registers itself under the activity's component name as soon as it is built.
		registerEmitter(hostActivity.getComponentName(), this);
	}
	
	public ActivityLifeCycleEmitter(final ComponentName hostComponentName){
		registerEmitter(hostComponentName, this);
	}

	public synchronized void onCreate(Bundle savedInstanceState, Activity activity) {
		// Listeners run in the order they were added; a listener that throws stops the rest from
		// receiving this event.
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onCreate(savedInstanceState, activity);
		}
	}
	
	public synchronized void onSaveInstanceState(Bundle instanceState) {
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onSaveInstanceState(instanceState);
		}
	}
	
	public synchronized void onRestoreInstanceState(Bundle instanceState) {
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onRestoreInstanceState(instanceState);
		}
	}
	
	public void onPostCreate(Bundle savedInstanceState) {
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onPostCreate(savedInstanceState);
		}
	}

	public synchronized void onStart() {
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onStart();
		}
	}

	public synchronized void onResume() {
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onResume();
		}
	}
	
	public synchronized void onPostResume() {
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onPostResume();
		}
	}

	public synchronized void onRestart() {
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onRestart();
		}
	}

	public synchronized void onPause() {
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onPause();
		}
	}

	public synchronized void onStop() {
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onStop();
		}
	}

	public synchronized void onDestroy() {
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onDestroy();
		}
	}

	public synchronized void onUserLeaveHint() {
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onUserLeaveHint();
		}
	}
	
	public synchronized void onNewIntent(Intent newIntent) {
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onNewIntent(newIntent);
		}
	}
	
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent result) {
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onActivityResult(requestCode, resultCode, result);
		}
	}
	
	public synchronized void onConfigurationChanged(Configuration newConfig) {
		for(ActivityLifeCycleListener listener : listeners) {
			listener.onConfigurationChanged(newConfig);
		}
	}
	
	/**
	 * Logging reads listener.getClass(), so a null listener throws here before it is added.
	 */
	public synchronized void addListener(final ActivityLifeCycleListener listener) {
		Logger.info("ActivityLifeCycleEmitter", "Adding listener of class " + listener.getClass().getSimpleName());
		
		listeners.add(listener);
	}
	
	/**
	 * Removes only the first matching entry; if the same listener was added twice, one copy stays.
	 */
	public synchronized void removeListener(final ActivityLifeCycleListener listener) {
		Logger.info("ActivityLifeCycleEmitter", "Removing listener of class " + listener.getClass().getSimpleName());
		
		listeners.remove(listener);
	}

	/**
	 * Registers the ActivityLifeCycleEmitter for the given component name.
	 */
	private static synchronized void registerEmitter(ComponentName componentName, final ActivityLifeCycleEmitter emitter) {
		// A duplicate name only logs an error. The put below still replaces the old emitter, so
		// lookups return the newest one.
		if(emitters.containsKey(componentName)) {
			Logger.error("ActivityLifeCycleEmitter", "Activity ("+componentName.flattenToString()+") already registered as host activity. Use getEmitter instead!");
		} 
		emitters.put(componentName, emitter);
	}
	
	/**
	 * Returns null when no emitter was registered for this activity's component name.
	 */
	public static synchronized ActivityLifeCycleEmitter getEmitterForHostActivity(final Activity hostActivity) {
		return emitters.get(hostActivity.getComponentName());
	}
	
	public static synchronized ActivityLifeCycleEmitter getEmitterForComponentName(final ComponentName componentName) {
		return emitters.get(componentName);
	}
}
