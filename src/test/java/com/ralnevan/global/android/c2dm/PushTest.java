/*
 * Feeds C2DM registration and message intents to the receiver the manifest declares for them, then
 * checks the stored registration id and what each posted notification opens. deliver resolves that
 * receiver through the package manager and calls its onReceive directly. tap fires a posted
 * notification's content intent and reads the activity Robolectric records as started.
 * Notifications are looked up with their collapse key as tag and id 1, so every message here
 * carries its own key.
 */
package com.ralnevan.global.android.c2dm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.obtarel.dot.Dot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C2DM intents as the system hands them to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The activity a tap on the notification of this collapse key starts. */
    private Intent tap(String collapseKey) throws Exception {
        // Sending the content intent makes Robolectric record the started activity, which the next
        // line takes; if nothing was posted under this tag and id 1, the lookup gives null and
        // this line throws.
        shadowOf(manager).getNotification(collapseKey, 1).contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Hands the intent to the receiver the manifest names for it, as the system does. */
    private void deliver(Intent intent) throws Exception {
        // Package and category narrow the query to this app's receivers whose filter lists the
        // package name as a category; only the first match is used.
        intent.setPackage(app.getPackageName()).addCategory(app.getPackageName());
        // The receiver is built by reflection, so it needs a public no-argument constructor.
        String receiver = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, intent);
    }

    @Test
    public void registrationIsStoredAndMessagesOpenTheAppOrTheirUrl() throws Exception {
        String registration = "com.google.android.c2dm.intent.REGISTRATION";
        deliver(new Intent(registration).putExtra("registration_id", "reg-1"));
        // The error arrives after reg-1 and the assertion still expects reg-1, so an error must
        // not clear an id already stored.
        deliver(new Intent(registration).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals("reg-1", C2DMBaseReceiver.__private.getRegistrationId(app));

        deliver(new Intent(RECEIVE).putExtra("id", "7").putExtra("message", "A gift")
                .putExtra("collapseKey", "gift"));
        // An openurl in the JSON extras makes the tap open that URL rather than the app, as the
        // tap on update checks.
        deliver(new Intent(RECEIVE).putExtra("id", "8").putExtra("message", "Update")
                .putExtra("collapseKey", "update").putExtra("extras", "{\"openurl\":\"market://details?id=dot\"}"));
        // With remote set to 0 the same openurl is not followed, and the tap on quiet starts Dot
        // instead.
        deliver(new Intent(RECEIVE).putExtra("id", "9").putExtra("message", "Quiet")
                .putExtra("collapseKey", "quiet").putExtra("remote", "0").putExtra("extras", "{\"openurl\":\"market://details?id=dot\"}"));
        // The aps form: alert gives the ticker text, collapseKey the tag, and a top-level key such
        // as topic reaches the started activity as an extra.
        deliver(new Intent(RECEIVE)
                .putExtra("payload", "{\"aps\":{\"alert\":\"News\",\"collapseKey\":\"news\"},\"topic\":\"t1\"}"));

        assertEquals("A gift", shadowOf(manager).getNotification("gift", 1).tickerText);
        Intent gift = tap("gift");
        // A message without openurl opens Dot and passes its id along as an extra.
        assertEquals(Dot.class.getName(), gift.getComponent().getClassName());
        assertEquals("7", gift.getStringExtra("id"));
        assertEquals("market://details?id=dot", tap("update").getDataString());
        assertEquals(Dot.class.getName(), tap("quiet").getComponent().getClassName());
        assertEquals("t1", tap("news").getStringExtra("topic"));
    }
}
