/*
 * Turns one received push message into a status-bar notification. handleNotification accepts two
 * payload shapes: flat extras marked by an "id" key, or a JSON "payload" string holding an "aps"
 * object. From either shape it gathers the message, sound flag, collapse key, optional open URL
 * and optional icon URL, and builds the intent the notification will launch. On Gingerbread and
 * later it fills a custom layout whose colors come from NotificationStyleDiscover and may show an
 * icon fetched by downloadBitmap within a time budget counted from receivedTime; older versions
 * use the stock layout. JSON or package lookup failures are logged and no notification is shown.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationEmitter implements NotificationHandler {
    @Override
    public final void handleNotification(Context context, Intent intent, long receivedTime) {
        Logger.debug("NotificationEmitter", "Processing remote notification: " + intent.toString());

        try {
            // Launches this app's own entry activity; the whole original bundle rides along under
            // "__ralnevan_intent", and SINGLE_TOP lets a running top activity receive it rather
            // than a new instance.
            Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            appIntent.putExtra("__ralnevan_intent", intent.getExtras());

            Bundle extras = intent.getExtras();
            String style = null;
            String openurl = null;
            String message = null;
            String collapseKey = null;
            String iconUrl = null;
            boolean withSound;
            // Only decides whether a valid open URL may replace the launch intent; it starts true,
            // so URLs are followed unless "remote" says 0.
            boolean enabled = true;

            if (extras.containsKey("id")) {
                Object remote = extras.get("remote");

                // The flag may arrive as a string or an int: "0" disables, "1" enables, and a
                // non-numeric string such as "abc" leaves it enabled.
                if (remote instanceof String) {
                    try {
                        enabled = Integer.parseInt((String) remote) != 0;
                    } catch (NumberFormatException exception) {
                    }
                } else {
                    // A missing key reads as the default 1, so enabled stays true.
                    enabled = extras.getInt("remote", 1) != 0;
                }

                if (extras.containsKey("extras")) {
                    JSONObject json = new JSONObject(extras.getString("extras"));
                    // optString gives an empty string when "openurl" is absent, so openurl is
                    // non-null here but later fails the scheme check.
                    openurl = json.optString("openurl");
                }

                message = extras.getString("message");
                style = extras.getString("style");
                iconUrl = extras.getString("iconUrl");
                collapseKey = extras.getString("collapseKey");

                // A present but empty sound value mutes the notification; an absent key means
                // default sound.
                if (extras.containsKey("sound")) {
                    String sound = extras.getString("sound");
                    withSound = (sound != null && sound.length() != 0);
                } else {
                    withSound = true;
                }

                // In this shape every incoming extra is also copied onto the launch intent.
                appIntent.putExtras(extras);
            } else {
                Logger.debug("NotificationEmitter", "extras has aps");

                if (!extras.containsKey("payload")) {
                    Logger.error("NotificationEmitter", "Payload is not set! Dismissing notification");
                    return;
                }

                // getJSONObject and getString throw JSONException when "aps" or "alert" is
                // missing, which ends in the catch below with no notification.
                String payload = extras.getString("payload");
                JSONObject parsed_extras = new JSONObject(payload);
                JSONObject aps = parsed_extras.getJSONObject("aps");
                // The null fallbacks keep openurl and collapseKey null when absent, unlike the
                // flat branch.
                openurl = parsed_extras.optString("openurl", null);
                message = aps.getString("alert");
                collapseKey = aps.optString("collapseKey", null);

                if (aps.has("sound")) {
                    String sound = aps.getString("sound");
                    withSound = (sound != null && sound.length() != 0);
                } else {
                    withSound = true;
                }

                // Every top-level key except "aps", including openurl, is copied to the launch
                // intent as a string extra.
                JSONObject moreextras = new JSONObject(payload);

                moreextras.remove("aps");

                Iterator keyIter = moreextras.keys();

                while(keyIter.hasNext()) {
                    String key = keyIter.next().toString();
                    String value = moreextras.getString(key);

                    appIntent.putExtra(key, value);
                }
            }

            if (openurl != null) {
                boolean validurl =
                        (openurl.indexOf("market://") == 0) ||
                                (openurl.indexOf("http://") == 0) ||
                                (openurl.indexOf("https://") == 0) ||
                                (openurl.indexOf("samsungapps://") == 0);

                if (validurl && enabled) {
                    appIntent = new Intent(Intent.ACTION_VIEW);
                    appIntent.setData(Uri.parse(openurl));
                }
            }

            PackageManager pm = context.getPackageManager();
            // A NameNotFoundException here stops processing through the catch at the end.
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            CharSequence title = "";

            if (applicationInfo != null) {
                title = pm.getApplicationLabel(applicationInfo);
            }

            // A drawable named "icon" is preferred, then the application icon; if both are zero no
            // notification can be built.
            int notificationIconResource = com.ralnevan.ww.android.resources.ResourceLookup.getDrawableId(context, "icon");

            if (notificationIconResource == 0) {
                notificationIconResource = applicationInfo.icon;
            }

            if (notificationIconResource == 0) {
                Logger.error("NotificationEmitter", "No notification icon found, unable to create notification");
                return;
            }

            Date now = new Date();

            // One pending intent per collapse key, as one notification is shown per key.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, collapseKey == null ? 0 : collapseKey.hashCode(),
                    appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The message doubles as ticker text and the post time as the notification's
            // timestamp.
            Notification notification = new Notification(notificationIconResource, message, now.getTime());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                String formattedDate = null;
                int notificationLayoutResource;

                // The "largeIcon" style shows date and time in the default locale format; any
                // other style, including null, shows only the time, e.g. "3:07 PM".
                if ("largeIcon".equals(style)) {
                    notificationLayoutResource = com.ralnevan.ww.android.resources.ResourceLookup.getLayoutId(context, "ralnevan_notification_largeicon");
                    formattedDate = java.text.DateFormat.getInstance().format(now);
                } else {
                    notificationLayoutResource = com.ralnevan.ww.android.resources.ResourceLookup.getLayoutId(context, "ralnevan_notification_normal");
                    SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
                    formattedDate = sdf.format(now);
                }

                RemoteViews contentView = new RemoteViews(context.getPackageName(), notificationLayoutResource);

                Bitmap bitmap = null;

                // All three paths fill the same image view: the downloaded bitmap when the URL is
                // non-empty and the fetch worked, otherwise the notification icon.
                if (iconUrl != null && iconUrl.length() != 0) {
                    bitmap = downloadBitmap(iconUrl, receivedTime);

                    if (bitmap != null) {
                        contentView.setImageViewBitmap(com.ralnevan.ww.android.resources.ResourceLookup.getViewId(context, "ralnevan_notification_image"), bitmap);
                    } else {
                        Logger.error("NotificationEmitter", "Invalid icon URL: " + iconUrl);
                        contentView.setImageViewResource(com.ralnevan.ww.android.resources.ResourceLookup.getViewId(context, "ralnevan_notification_image"), notificationIconResource);
                    }
                } else {
                    contentView.setImageViewResource(com.ralnevan.ww.android.resources.ResourceLookup.getViewId(context, "ralnevan_notification_image"), notificationIconResource);
                }

                // A new instance inflates a stock notification for each message, so the title and
                // text colors follow the device's default notification look.
                NotificationStyleDiscover discoverNotificationStyle = new NotificationStyleDiscover(context);

                contentView.setTextViewText(com.ralnevan.ww.android.resources.ResourceLookup.getViewId(context, "ralnevan_notification_title"), title);
                contentView.setTextColor(com.ralnevan.ww.android.resources.ResourceLookup.getViewId(context, "ralnevan_notification_title"), discoverNotificationStyle.getTitleColor());
                contentView.setTextViewText(com.ralnevan.ww.android.resources.ResourceLookup.getViewId(context, "ralnevan_notification_text"), message);
                contentView.setTextColor(com.ralnevan.ww.android.resources.ResourceLookup.getViewId(context, "ralnevan_notification_text"), discoverNotificationStyle.getTextColor());

                contentView.setTextViewText(com.ralnevan.ww.android.resources.ResourceLookup.getViewId(context, "ralnevan_notification_time"), formattedDate);
                contentView.setTextColor(com.ralnevan.ww.android.resources.ResourceLookup.getViewId(context, "ralnevan_notification_time"), discoverNotificationStyle.getTextColor());

                notification.contentView = contentView;
                // The custom layout needs its content intent set directly, as setLatestEventInfo
                // is not used on this path.
                notification.contentIntent = pendingIntent;
            } else {
                notification.setLatestEventInfo(context.getApplicationContext(), title, message, pendingIntent);
            }

            // Auto cancel removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            if (withSound) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }

            NotificationManager alertNotifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The collapse key is the tag and the id is always 1, so a new message with the same
            // key replaces the shown one, and all messages without a key share the null-tag slot.
            alertNotifier.notify(collapseKey, 1, notification);
        } catch (JSONException ex) {
            Logger.error("NotificationEmitter", "Not showing notification due to exception", ex);
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.error("NotificationEmitter", "Not showing notification due to exception", ex);
        }
    }

    /**
     * Runs the download on its own thread and waits only for the remaining budget, returning null
     * when the fetch failed or has not finished by then.
     */
    private static Bitmap downloadBitmap(final String imageUrl, long receivedTime) {
        // Holds the decoded result in a field that is read back after the join.
        final class BitmapFetcher implements Runnable {
            private Bitmap bitmap = null;
            private String imageUrl = null;

            BitmapFetcher(String url) {
                this.imageUrl = url;
            }

            @Override
            public final void run() {
                try {
                    URL url = new URL(this.imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream yields null when the response cannot be decoded as an image,
                    // which the caller treats like a failed download.
                    this.bitmap = BitmapFactory.decodeStream(input);
                } catch (MalformedURLException e) {
                    Logger.error("NotificationEmitter",
                        "Image URL is malformed: " + this.imageUrl,
                        new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA, e));
                    e.printStackTrace();
                } catch (Exception e) {
                    Logger.error("NotificationEmitter",
                        "Image not found at URL: " + this.imageUrl,
                        new com.ralnevan.global.android.lang.Error(ErrorMap.MISSING_DATA, e));
                    e.printStackTrace();
                }
            }

            public final Bitmap getBitmap() {
                return this.bitmap;
            }
        }

        BitmapFetcher fetcher = new BitmapFetcher(imageUrl);

        Thread fetchThread = new Thread(fetcher);
        // Time left of the 10 second budget counted from when the message was received
        long totalWaitPeriod = 10000 - (System.currentTimeMillis() - receivedTime);

        // If we have more than 1 second of wait time available, keep 1 second for ourselves and do not block the thread that long:
        if (totalWaitPeriod > 1000) {
            // Worked example: received 2500 ms ago gives 10000 − 2500 = 7500, reduced to 6500 and
            // then capped to 5000; received 9500 ms ago gives 500, which is left unchanged.
            totalWaitPeriod -= 1000;
        }

        try {
            // Wait at most 5 seconds for the download
            if (totalWaitPeriod > 5000) {
                totalWaitPeriod = 5000;
            }

            fetchThread.start();
            // join returns when the wait runs out even if the thread is still downloading; the
            // thread keeps running and its result is not used.
            fetchThread.join(totalWaitPeriod);
        } catch (InterruptedException e) {
            Logger.error("NotificationEmitter",
                "Could not fetch URL: " + imageUrl + " within the alloted timeslice.",
                new com.ralnevan.global.android.lang.Error(ErrorMap.BAD_REQUEST, e));
            e.printStackTrace();
        } catch (Exception e) {
            Logger.error("NotificationEmitter",
                "Unknown error during fetch of URL: " + imageUrl,
                new com.ralnevan.global.android.lang.Error(ErrorMap.UNKNOWN_ERROR, e));
            e.printStackTrace();
        }

        // Null here makes the caller log the URL and fall back to the resource icon.
        return fetcher.getBitmap();
    }
}
