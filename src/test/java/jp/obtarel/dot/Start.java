package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The start: does the host's part and no more. Starts the stand-in server, launches Dot on a
 * device with OpenGL ES 2.0, lets the boot run and prints what the program shows. Given a page
 * line (-Dpage='nativefn:NAME{json}' or -Dpage='sphybrid:///command#params'), it plays the page's
 * part once and prints the answer the page gets.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ActivityController<Dot> launched = GameHost.create();
        Dot dot = launched.get();
        print("stand-in server: http://127.0.0.1:" + StandInServer.PORT + "/");
        // The splash is attached before the activity is made visible.
        print("splash shown: " + (dot.gameSplash.getView().getParent() != null));
        launched.visible();
        shadowOf(Looper.getMainLooper()).idle();
        print("game WebView loaded: " + GameHost.loaded(dot));
        printDialogs(0);
        String page = System.getProperty("page");
        if (page != null && page.length() > 0) {
            print("page sends: " + page);
            String before = GameHost.loaded(dot);
            // Counted first, so only dialogs raised by the page line are printed.
            int dialogs = ShadowDialog.getShownDialogs().size();
            GameHost.send(dot, page);
            // Answers come on the renderer's timer, some after a server's reply.
            for (int i = 0; i < 40 && GameHost.loaded(dot).equals(before); i++) {
                // At most 40 rounds: 2 s of looper time and about 0.8 s of real sleep; the first
                // new load ends the loop.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                sleep();
            }
            print("game WebView gets: " + (GameHost.loaded(dot).equals(before) ? "(nothing)" : GameHost.loaded(dot)));
            printDialogs(dialogs);
            // Only the first activity started is printed.
            Intent screen = shadowOf(dot).getNextStartedActivity();
            if (screen != null) {
                print("screen started: " + screen);
            }
            print("splash shown: " + (dot.gameSplash.getView().getParent() != null));
        }
        launched.pause().stop().destroy();
    }

    private static void print(String line) {
        System.out.println("[Dot] " + line);
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt fails the run instead of cutting the wait short.
            throw new AssertionError(e);
        }
    }

    /** The dialogs shown since the first of from that are still up. */
    private static void printDialogs(int from) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(from, shown.size())) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
                // A null or empty title is left out, leaving just the message.
                print("dialog: " + (title == null || title.length() == 0 ? "" : title + ": ") + shadowOf((AlertDialog) dialog).getMessage());
            } else if (dialog.isShowing()) {
                print("dialog: " + dialog.getClass().getName());
            }
        }
    }
}
