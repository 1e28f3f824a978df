/*
 * Keeps one process-wide registry that maps each notification name to its list of observers,
 * reached through __private.getInstance. Registering and looking up observers both lock the
 * instance, but the callbacks run outside the lock. This lets an observer post or register again
 * without blocking other threads. No removal is offered, and a callback added twice is called
 * twice for each post.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Delivers each posted notification to the observers added under its name, in the order they
 * were added, on the posting thread.
 */
@PublicAPI
public class NotificationCenter {
    private static final NotificationCenter instance = new NotificationCenter();

    private final HashMap<String, List<INotificationCenterCallback>> observers =
            new HashMap<String, List<INotificationCenterCallback>>();

    private NotificationCenter() {
    }

    /**
     * The list for a name is created on its first registration; an observer that is already listed
     * is added again rather than ignored.
     */
    public synchronized void addObserver(String name, INotificationCenterCallback callback) {
        List<INotificationCenterCallback> list = this.observers.get(name);
        if (list == null) {
            list = new ArrayList<INotificationCenterCallback>();
            this.observers.put(name, list);
        }
        list.add(callback);
    }

    public void postNotification(Notification notification) {
        List<INotificationCenterCallback> list;
        synchronized (this) {
            list = this.observers.get(notification.getName());
            // A notification whose name has no observers is dropped without any effect.
            if (list == null) {
                return;
            }
            // A copy, so an observer may add observers while being notified.
            list = new ArrayList<INotificationCenterCallback>(list);
        }
        // Runs outside the lock, so a slow observer does not hold up addObserver on other threads.
        // An observer added during this loop hears only later posts.
        for (INotificationCenterCallback callback : list) {
            callback.onNotificationReceived(notification);
        }
    }

    @PublicAPI
    public interface INotificationCenterCallback {
        void onNotificationReceived(Notification notification);
    }

    @PrivateAPI
    public static class __private {
        public static NotificationCenter getInstance() {
            return instance;
        }
    }
}
