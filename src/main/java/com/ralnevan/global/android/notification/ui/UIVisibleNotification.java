package com.ralnevan.global.android.notification.ui;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.notification.Notification;

/**
 * Posted as "RalnevanUIVisible" when an SDK screen is shown or hidden.
 */
@PublicAPI
public class UIVisibleNotification extends Notification {
    private boolean visible;

    public UIVisibleNotification(String name) {
        super(name);
    }

    /**
     * Set by whoever posts it: true when an SDK screen is shown, false when it is hidden.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
