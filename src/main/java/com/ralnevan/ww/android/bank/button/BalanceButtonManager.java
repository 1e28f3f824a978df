package com.ralnevan.ww.android.bank.button;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;

/**
 * Shows one balance button over an activity's content at a given position, and has it read the
 * balance again on each "BalanceUpdate" notification (a credited coin purchase). Used on the UI
 * thread.
 */
public class BalanceButtonManager {
    private static BalanceButtonManager instance;

    private Activity activity;
    private BalanceButton button;

    public static boolean isCreated() {
        return instance != null;
    }

    public static void create(Activity activity) {
        // Each call replaces the instance. The observer reads instance when it is notified, so it
        // updates whichever manager is current at that time.
        instance = new BalanceButtonManager();
        NotificationCenter.__private.getInstance().addObserver("BalanceUpdate", new NotificationCenter.INotificationCenterCallback() {
            @Override
            public void onNotificationReceived(Notification notification) {
                instance.update();
            }
        });
    }

    public static BalanceButtonManager getInstance() {
        return instance;
    }

    /** Shows the button at x, y of the activity's content, in place of the one shown before. */
    public void show(Activity activity, int x, int y, BalanceButton button) {
        // The earlier button is removed first, so at most one is shown.
        hide();
        ViewGroup.LayoutParams size = button.getLayoutParams();
        // The button's own width and height are kept. With none set, it wraps its content.
        FrameLayout.LayoutParams params = size != null ? new FrameLayout.LayoutParams(size.width, size.height)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // TOP|LEFT makes the margins act as x and y offsets from the top-left corner of the
        // content.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = x;
        params.topMargin = y;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(button, params);
        this.activity = activity;
        this.button = button;
    }

    public void hide() {
        if (button != null && button.getParent() != null) {
            ((ViewGroup) button.getParent()).removeView(button);
        }
        // Cleared even when the button had no parent, so later updates no longer reach it.
        button = null;
    }

    /** The button on show, if any, reads the balance again. */
    public void update() {
        // The Runnable keeps this copy, so a later hide or show does not change which button it
        // updates.
        final BalanceButton shown = button;
        if (shown != null) {
            // The view is touched only on the UI thread, whatever thread the notification arrived
            // on.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shown.update();
                }
            });
        }
    }
}
