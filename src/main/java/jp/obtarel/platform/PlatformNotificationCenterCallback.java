/*
 * Adapts the SDK notification observer. Each received Notification is wrapped in a
 * PlatformNotification and passed to the abstract method that subclasses implement. PlatformProxy
 * registers these callbacks for the user-logout notification.
 */
package jp.obtarel.platform;

import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;

public abstract class PlatformNotificationCenterCallback implements NotificationCenter.INotificationCenterCallback
{
    @Override
    public void onNotificationReceived(Notification notification) {
        this.onPlatformNotificationReceived(new PlatformNotification(notification));
    }

    public abstract void onPlatformNotificationReceived(final PlatformNotification notification);
}
