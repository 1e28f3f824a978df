/*
 * Finds a FragmentManager for any Activity by trying a support FragmentActivity first, then an
 * IFragmentManagerContainer, then reflection on a public getFragmentManager method.
 */
package com.ralnevan.ww.android.util;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.Logger;

import java.lang.reflect.Method;

@PublicAPI
public class FragmentHelper {
	/**
	 * Lets an activity that is not a FragmentActivity still supply a support FragmentManager.
	 */
	@PublicAPI
	public interface IFragmentManagerContainer {
		FragmentManager getSupportFragmentManager();
	}

	public static FragmentManager getFragmentManagerForActivity(Activity activity) {
		FragmentManager fm;

		if (activity instanceof FragmentActivity) {
			fm = ((FragmentActivity) activity).getSupportFragmentManager();
		} else if (activity instanceof IFragmentManagerContainer) {
			fm = ((IFragmentManagerContainer) activity).getSupportFragmentManager();
		} else {
			// Any failure here is rethrown as a RuntimeException. That includes a missing method
			// and a returned object that is not a support FragmentManager.
			try {
				for (Method m: activity.getClass().getMethods()) {
					Logger.debug("FragmentHelper", "Found method " + m.toString());
				}
				Logger.debug("FragmentHelper", "Looking for getFragmentManager in class " + activity.getClass().getName());
				fm = (FragmentManager) activity.getClass().getMethod("getFragmentManager").invoke(activity);
			} catch (Exception e) {
				throw new RuntimeException("Couldn't find a way to get a FragmentManager for class " + activity.getClass(), e);
			}
		}

		return fm;
	}
}
