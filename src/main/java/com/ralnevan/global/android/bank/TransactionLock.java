/*
 * Provides one process-wide, non-blocking lock built on a single-permit semaphore, plus a shared
 * token string. lock() takes the permit if it is free and schedules a task that calls unlock()
 * after 10 seconds; unlock() drops that task and returns the permit. All three paths synchronize
 * on the class, so the timeout check cannot interleave with them.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

@PrivateAPI
public class TransactionLock {
	
	private static Semaphore lockSemaphore;
	private static String token = "";
	private static TimerTask failSafe;
	
	public static synchronized boolean lock(){
		Logger.debug("TransactionLock","Trying to lock TransactionLock");
		boolean wasLocked = false;
		if (lockSemaphore == null){
			lockSemaphore = new Semaphore(1,false);
		}
		if (lockSemaphore.availablePermits() > 0 && lockSemaphore.tryAcquire()){
			wasLocked = true;
			Logger.debug("TransactionLock","Locked TransactionLock");
			
			// Fail safe; automatically unlocks after 10000 milliseconds (aka 10 seconds), unless
			// this lock was unlocked before
			failSafe = new TimerTask(){
				@Override
				public void run() {
					synchronized (TransactionLock.class) {
						// unlock() sets failSafe to null and a later lock() replaces it, so a
						// stale timer that fires afterwards releases nothing.
						if (failSafe == this) {
							Logger.debug("TransactionLock","Unlocking TransactionLock");
							unlock();
						}
					}
				}				
			};
			new Timer().schedule(failSafe, 10000L);
		}
		else{
			Logger.debug("TransactionLock","Failed to lock TransactionLock");
		}
		return wasLocked;
	}
	
	public static synchronized boolean unlock(){
		boolean wasUnlocked = true;
		// One free permit means the lock is not held; refusing here keeps the count from reaching
		// 2.
		if (lockSemaphore == null || lockSemaphore.availablePermits() == 1){
			Logger.error("TransactionLock","Tried to unlock TransactionLock without locking first");
			wasUnlocked = false;
		}
		else{
			failSafe = null;
			lockSemaphore.release();	
		}
		return wasUnlocked;
	}
	
	public static void setToken(String newToken){
		token = newToken;
	}
	
	public static String getToken(){
		return token;
	}
	

}
