/*
 * Holds an SDK Notification so PlatformNotificationCenterCallback can hand it to subclasses as a
 * package type.
 */
package jp.obtarel.platform;

import com.ralnevan.global.android.notification.Notification;

public class PlatformNotification
{
    public Notification Notification = null;

    public PlatformNotification(Notification notification)
    {
        this.Notification = notification;
    }
}
