/*
 * Adds one observer each for UserLogin and UserLogout, then posts UserLogout and a name nobody
 * observes. The assertions run straight after the posts, so delivery has to happen before
 * postNotification returns, and only the observer of the matching name may be called.
 */
package com.ralnevan.global.android.notification;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
    @Test
    public void notificationReachesOnlyTheObserversOfItsName() {
        final List<String> received = new ArrayList<String>();
        AuthNotifications.UserLogin.addObserver(new NotificationCenter.INotificationCenterCallback() {
            public void onNotificationReceived(Notification notification) {
                received.add("login:" + notification.getName());
            }
        });
        AuthNotifications.UserLogout.addObserver(new NotificationCenter.INotificationCenterCallback() {
            public void onNotificationReceived(Notification notification) {
                received.add("logout:" + notification.getName());
            }
        });
        NotificationCenter.__private.getInstance().postNotification(Notification.__private.create("UserLogout"));
        // A name without observers reaches no callback and leaves the list unchanged.
        NotificationCenter.__private.getInstance().postNotification(Notification.__private.create("Unheard"));
        assertEquals(1, received.size());
        assertEquals("logout:UserLogout", received.get(0));
    }
}
