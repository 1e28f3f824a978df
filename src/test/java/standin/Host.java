package standin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewRegistry;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the host does for a test: the stand-in server, the SDK's start, the store's binding, waiting. */
public final class Host {
    /**
     * One server for every test in the JVM; server() is synchronized so it is started once.
     */
    private static StandInServer server;

    private Host() {
    }

    /** The stand-in server, started once for all tests. */
    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start();
            } catch (IOException e) {
                // A failed start leaves server null, so the next call tries again.
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Starts the SDK as PlatformProxy.platformInitialize does, on an activity. */
    public static Activity initializedActivity() {
        // The order is server, then device parts, then the SDK's initialize on a fully set-up
        // activity.
        server();
        installDevice();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ralnevan.initialize(activity, ServerMode.SANDBOX, "dot", "1.0", "consumer-key", "consumer-secret");
        return activity;
    }

    /**
     * What a device gives that Robolectric does not: the package manager's icon of the app (its
     * manifest icon) and a media scanner, which the camera intent of an app of this target SDK needs.
     */
    public static void installDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's package manager has no icon for the app, so the manifest's icon is
        // registered.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getResources().getDrawable(app.getApplicationInfo().icon));
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** The media scanner: a scanned file becomes a content URI of the media provider. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Method and extras are ignored. An arg of "/sdcard/a b.jpg" gives
            // EXTERNAL_CONTENT_URI + "/%2Fsdcard%2Fa%20b.jpg", since Uri.encode escapes slashes.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Uri.encode(arg)));
            return out;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every other provider call does nothing: no rows, no type, no URI, a count of 0.
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Makes the store's billing service bindable, as the store app on a device is. */
    public static void installStore() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Only a bind with this action and package reaches the service's binder, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(bind));
    }

    /** Runs the main looper until the condition holds (30 s at most), collecting garbage meanwhile as a device does. */
    public static void await(Callable<Boolean> condition) {
        // Wall-clock limit. fail() throws an AssertionError, an Error, so it passes the catch
        // below; exceptions from the condition become AssertionErrors.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                System.gc();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the active SDK web screen's page, then plays its load as the page does; gives its WebView. */
    public static WebView loadedWebScreen() {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return RalnevanWebViewRegistry.getActive() != null && RalnevanWebViewRegistry.getActive().getWebView().getUrl() != null;
            }
        });
        WebView page = RalnevanWebViewRegistry.getActive().getWebView();
        // Robolectric's WebView reports no progress and no page script, so the page's load is
        // signalled by hand.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "jsuiwindow://documentLoaded");
        return page;
    }

    /** The first view of the type under a view. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, the view itself first; null when none matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
