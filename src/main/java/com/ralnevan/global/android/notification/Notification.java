package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.notification.ui.UIVisibleNotification;

import org.json.JSONObject;

/**
 * A named event that NotificationCenter delivers to the observers of its name.
 */
@PublicAPI
public class Notification {
    private final String name;
    private JSONObject values;

    /**
     * Protected, so that instances come from __private.create, where the name decides the
     * subclass.
     */
    protected Notification(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Sets the values that came with the event (e.g. the grades and nicknames of UserGradeUpgrade).
     */
    public void initWithJson(JSONObject values) {
        this.values = values;
    }

    @PrivateAPI
    public static class __private {
        /**
         * Makes the notification of the given name; "RalnevanUIVisible" gives a UIVisibleNotification.
         */
        public static Notification create(String name) {
            // Only this exact name yields the subclass. Any other name, null included, gives a
            // plain Notification.
            if ("RalnevanUIVisible".equals(name)) {
                return new UIVisibleNotification(name);
            }
            return new Notification(name);
        }
    }
}
