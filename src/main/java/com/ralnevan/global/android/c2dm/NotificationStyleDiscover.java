/*
 * Each instance builds a stock notification with the marker texts "SearchForTitle" and
 * "SearchForText", inflates its content view, and walks the view tree to record the default color
 * of the TextView showing each marker. The getters return the found colors, falling back to black
 * when detection threw or a marker was never found. Detection runs once in the constructor, and
 * the results belong to that instance alone.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.Logger;

// Detects the default title and text colors of the platform's notification layout.
@PrivateAPI
public class NotificationStyleDiscover {
    private Context context = null;
    private Integer textColor = null;
    private Integer titleColor = null;

    NotificationStyleDiscover(Context context) {
        this.context = context;

        // Both color fields start null in every new instance, so detection runs on each
        // construction.
        if (textColor == null) {
            try {
                // Inflate a stock notification and read the colors of its marker texts
                Notification newNotification = new Notification();
                newNotification.setLatestEventInfo(this.context, "SearchForTitle", "SearchForText", null);

                LinearLayout dummy = new LinearLayout(this.context);
                // apply inflates the remote views into real views using dummy as parent; a failure
                // here, including the cast to ViewGroup, lands in the catch.
                View view = newNotification.contentView.apply(this.context, dummy);
                scanForColors((ViewGroup) view);

                dummy.removeAllViews();
            } catch (Exception e) {
                Logger.error("NotificationStyleDiscover", "Caught exception while detecting device's default color. Using black color instead.");

                // Any exception sets both colors to black, the same value the getters use when a
                // marker is missing.
                titleColor = textColor = Color.BLACK;
            }
        }
    }

    public int getTitleColor() {
        return (titleColor != null) ? titleColor.intValue() : Color.BLACK;
    }

    public int getTextColor() {
        return (textColor != null) ? textColor.intValue() : Color.BLACK;
    }

    /**
     * Searches the tree depth first and returns true as soon as both colors are known, which stops
     * the search in every enclosing call; false lets the caller go on to the next sibling.
     */
    private boolean scanForColors(ViewGroup vg) {
        int countKids = vg.getChildCount();

        for (int i = 0; i < countKids; i++) {
            if (vg.getChildAt(i) instanceof TextView) {
                TextView tv = (TextView) vg.getChildAt(i);
                String value = tv.getText().toString();

                // Only marker texts count: exactly "SearchForText" sets the text color, and any
                // other text starting with "SearchFor", here the title, sets the title color.
                if (value.startsWith("SearchFor")) {
                    DisplayMetrics metrics = new DisplayMetrics();

                    ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

                    if (value.equals("SearchForText")) {
                        textColor = tv.getTextColors().getDefaultColor();
                    } else {
                        titleColor = tv.getTextColors().getDefaultColor();
                    }

                    // Both colors must be found before the search stops early; otherwise scanning
                    // continues through the rest of the tree.
                    if (textColor != null && titleColor != null) {
                        return true;
                    }
                }
            } else if (vg.getChildAt(i) instanceof ViewGroup) {
                if (scanForColors((ViewGroup) vg.getChildAt(i))) {
                    return true;
                }
            }
        }

        return false;
    }
}
