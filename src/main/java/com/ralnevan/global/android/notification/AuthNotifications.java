package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * The notifications of the user's session; each is posted under its own name.
 */
@PublicAPI
public enum AuthNotifications {
    UserLogin,
    UserLogout,
    UserSessionReestablished,
    UserGradeUpgrade;

    /**
     * Observes under the constant's name, so renaming a constant changes which notification it
     * hears.
     */
    public void addObserver(NotificationCenter.INotificationCenterCallback callback) {
        NotificationCenter.__private.getInstance().addObserver(name(), callback);
    }
}
