/*
 * Groups helpers for the web view code: a tri-state flag, a sized length with units, a builder
 * that queues JavaScript and runs it on the UI thread, a JavaScript string escaper, a URL
 * reachability check and stream closers that do not throw. IntegerValue pairs a number with a
 * Unit, converts it to pixels and writes itself to a Parcel behind a presence marker.
 * ScriptInjector appends statements that set JSUIWindow state and call its optional callbacks,
 * passing names through escapeJsString, then runs them all in one call. pingUrl reports its
 * outcome as a PingUrlResult whose helpers sort failures into network, local and request groups.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public final class RalnevanWebViewUtils {

    /**
     * Tri-state logical value. A tri-state logical can be On, Off, or Unset.
     */
    public static enum Trilean {
        On, Off, Unset;

        /**
         * Unset falls back to defaultValue; On gives true and Off gives false whatever the
         * default.
         */
        public final boolean toBoolean(boolean defaultValue) {
            return this == Unset ? defaultValue : this == On;
        }
    }

    /**
     * Unit of an IntegerValue. IntegerValue writes the constant names to a Parcel, so renaming a
     * constant makes values written under the old name fail to read back.
     */
    public enum Unit {
        DeviceIndependentPixels,
        UnscaledPixels,
        Percent;

        /**
         * Vertical bars in str become spaces before str is searched for inside each list of unit
         * spellings. The lists are tried in the order Percent, DeviceIndependentPixels,
         * UnscaledPixels, and the first that contains str wins; if none does, defaultUnit is
         * returned.
         */
        public static Unit fromString(String str, Unit defaultUnit) {
            str = str.replace('|', ' ');
            Unit result = defaultUnit;
            if ("%|percent|pc".contains(str)) {
                result = Percent;
            } else if ("pixels|px|dip".contains(str)) {
                result = DeviceIndependentPixels;
            } else if ("unscaledpixels|upx|ddp".contains(str)) {
                result = UnscaledPixels;
            }
            return result;
        }
    }

    /**
     * A length as a whole number plus a Unit, resolved to pixels only once the available size and
     * screen density are known.
     */
    public static final class IntegerValue {
        private int value;
        private Unit unit;

        public IntegerValue(int value, Unit unit) {
            this.value = value;
            this.unit = unit;
        }

        /**
         * DeviceIndependentPixels multiply by density, UnscaledPixels pass through, and Percent
         * takes that share of maxPixels, each cut toward zero by the int cast. For example, 50
         * Percent of 1080 gives 540, and 10 DeviceIndependentPixels at density 2.5 gives 25.
         * maxPixels matters only for Percent.
         */
        public final int toPixels(int maxPixels, float density) {
            switch (this.unit) {
                case DeviceIndependentPixels:
                    return (int) (this.value * density);
                case UnscaledPixels:
                    return this.value;
                case Percent:
                    return (int) (this.value * .01f * maxPixels);
                default:
                    return (int) (this.value * density);
            }
        }

        /**
         * Writes a 0 marker for null, or a 1 marker followed by the number and the unit's constant
         * name; readFromParcel expects exactly this order.
         */
        public static void writeToParcel(IntegerValue value, Parcel out) {
            if (value == null) {
                out.writeInt(0);
            } else {
                out.writeInt(1);
                out.writeInt(value.value);
                out.writeString(value.unit.name());
            }
        }

        /**
         * Reads the marker first and returns null for 0 without reading further. Any other marker
         * reads the number and the unit name. A name matching no constant is logged and gives
         * null, after both fields have been consumed, so the parcel position stays aligned.
         */
        public static IntegerValue readFromParcel(Parcel in) {
            int present = in.readInt();
            if (present == 0) {
                return null;
            } else {
                int value = in.readInt();
                try {
                    Unit unit = Unit.valueOf(in.readString());
                    return new IntegerValue(value, unit);
                } catch (IllegalArgumentException e) {
                    Logger.error("RalnevanWebViewUtils", "Failed to read IntegerValue unit from parcel! (value is " + value + ")");
                    return null;
                }
            }
        }
    }

    /**
     * Collects JavaScript statements through its with methods, each returning the injector for
     * chaining, and inject sends the whole buffer to the web view in one call.
     */
    public final static class ScriptInjector {

        private StringBuffer script = new StringBuffer();

        private RalnevanWebView webView = null;

        private Activity activity = null;

        public ScriptInjector(RalnevanWebView webView, Activity activity) {
            this.webView = webView;
            this.activity = activity;
        }

        /**
         * Runs the script from a one-shot Timer after about one millisecond. The timer thread
         * hands the call to the activity's UI thread through runOnUiThread and then cancels the
         * timer so its thread ends. The buffer is read when the UI runnable executes and is never
         * cleared, so calling inject again reruns every appended statement. With a null web view
         * only an error is logged.
         */
        public final void inject() {
            if (this.webView != null) {
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        ScriptInjector.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ScriptInjector.this.webView.runJavascript(ScriptInjector.this.script.toString());
                            }
                        });
                        timer.cancel();
                    }
                };

                timer.schedule(task, 1);
            } else {
                Logger.error("RalnevanWebViewUtils",
                        "Web view in JavaScriptInjector is null, unable to inject!");
            }
        }

        /**
         * Names are escaped and quoted as string literals, while the option objects are inserted
         * as their JSON text, which is also a valid JavaScript object literal. Null values become
         * an empty name or an empty object.
         */
        public final ScriptInjector withExperienceState(Experience experience, JSONObject experienceOptions, Tab tab, JSONObject tabOptions, Tab lastTabPresented) {
            this.script.append("JSUIWindow.experienceName='" + escapeJsString(experience != null ? experience.getName() : "") + "';");
            this.script.append("JSUIWindow.experienceOptions=" + (experienceOptions != null ? experienceOptions.toString() : "{}") + ";");
            this.script.append("JSUIWindow.tabName='" + escapeJsString(tab != null ? tab.getName() : "") + "';");
            this.script.append("JSUIWindow.tabOptions=" + (tabOptions != null ? tabOptions.toString() : "{}") + ";");
            this.script.append("JSUIWindow.lastTabPresented='" + escapeJsString(lastTabPresented != null ? lastTabPresented.getName() : "") + "';");
            return this;
        }

        public final ScriptInjector withExperienceLaunched() {
            // Calls JSUIWindow.onExperienceLaunched if the page defines it, falling back to a
            // no-op function so a missing callback raises no error.
            this.script.append("(JSUIWindow.onExperienceLaunched||function(){})();");
            return this;
        }

        public final ScriptInjector withTabPresented(String name) {
            // Same fallback pattern, passing the escaped tab name as the only argument.
            this.script.append("(JSUIWindow.onTabPresented||function(){})('" + escapeJsString(name) + "');");
            return this;
        }

        public final ScriptInjector withShown() {
            // Same fallback pattern for onShown, with no arguments.
            this.script.append("(JSUIWindow.onShown||function(){})();");
            return this;
        }
    }

    /**
     * Escapes a value for use inside a single- or double-quoted JavaScript string. Backslash, both
     * quotes and the usual control characters get backslash forms. U+2028 and U+2029 are escaped
     * because JavaScript treats them as line terminators inside string literals. Any other
     * character below 0x20 becomes a backslash-u escape with four hex digits. Null gives an empty
     * string. For example, it's becomes it\'s.
     */
    public static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        // Sixteen extra chars of capacity leave room for a few escapes before the builder has to
        // grow.
        StringBuilder escapedValue = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    escapedValue.append("\\\\");
                    break;
                case '\'':
                    escapedValue.append("\\'");
                    break;
                case '"':
                    escapedValue.append("\\\"");
                    break;
                case '\n':
                    escapedValue.append("\\n");
                    break;
                case '\r':
                    escapedValue.append("\\r");
                    break;
                case '\t':
                    escapedValue.append("\\t");
                    break;
                case '\b':
                    escapedValue.append("\\b");
                    break;
                case '\f':
                    escapedValue.append("\\f");
                    break;
                case '\u2028':
                    escapedValue.append("\\u2028");
                    break;
                case '\u2029':
                    escapedValue.append("\\u2029");
                    break;
                default:
                    if (c < 0x20) {
                        escapedValue.append(String.format("\\u%04x", (int) c));
                    } else {
                        escapedValue.append(c);
                    }
                    break;
            }
        }
        return escapedValue.toString();
    }

    /**
     * Ping a URL (HttpGet) and report whether it is okay to go to.
     * 
     * @param url URL string to be checked.
     * @return the result of the check; Success if the response code is 2xx.
     */
    public static PingUrlResult pingUrl(String url) {
        PingUrlResult result = null;

        Logger.info("RalnevanWebViewUtils", "Checking HTTP response of GET " + url);

        if (url.startsWith("file:///")) {
            result = PingUrlResult.Success;
        } else {
            try {
                Context context = Ralnevan.__private.getContext();
                if (context != null) {
                    ConnectivityManager cm = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        NetworkInfo netInfo = cm.getActiveNetworkInfo();
                        if (netInfo != null) {
                            if (netInfo.isConnectedOrConnecting()) {
                                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                                // setFollowRedirects changes the process-wide default for
                                // HttpURLConnection objects, not only this connection.
                                HttpURLConnection.setFollowRedirects(true);
                                // defaults to GET
                                connection.setConnectTimeout(30000); // 30 seconds
                                connection.connect();
                                int responseCode = connection.getResponseCode();
                                connection.disconnect();
                                // 2xx = success
                                if (responseCode < 200 || responseCode > 299) {
                                    result = PingUrlResult.InvalidResponseCodeReturned;
                                } else {
                                    result = PingUrlResult.Success;
                                }
                                Logger.info(
                                        "RalnevanWebViewUtils",
                                        "Response Code for "
                                                + responseCode
                                                + " -> "
                                                + (result == PingUrlResult.Success ? "ok"
                                                        : "not ok"));
                            } else {
                                Logger.info("RalnevanWebViewUtils", "Network not connected.");
                                result = PingUrlResult.NetworkNotConnected;
                            }
                        } else {
                            Logger.info("RalnevanWebViewUtils", "No network");
                            result = PingUrlResult.NetworkUnavailable;
                        }
                    } else {
                        Logger.info("RalnevanWebViewUtils", "No ConnectivityManager");
                        result = PingUrlResult.NoConnectivityManager;
                    }
                } else {
                    Logger.info("RalnevanWebViewUtils", "No Context");
                    result = PingUrlResult.NoContext;
                }
            } catch (IOException io) {
                Logger.warn("RalnevanWebViewUtils", "Error checking HTTP response for " + url, io);
                result = PingUrlResult.ConnectToUrlFailed;
            } catch (Exception e) {
                Logger.warn("RalnevanWebViewUtils", "Exception when validating url " + url + "\n", e);
                result = PingUrlResult.GeneralException;
            }
        }

        return result;
    }

    /**
     * Outcome of pingUrl. The helper methods group the constants so callers can tell network
     * problems, missing local services and failed requests apart. GeneralException falls in none
     * of the three groups and shows up only through isFailure.
     */
    protected static enum PingUrlResult {
        NoConnectivityManager, // 0
        NoContext, // 1
        NetworkUnavailable, // 2
        NetworkNotConnected, // 3
        Success, // 4
        InvalidResponseCodeReturned, // 5
        ConnectToUrlFailed, // 6
        GeneralException; // 7

        public final boolean isSuccess() {
            return this == Success;
        }

        public final boolean isFailure() {
            return this != Success;
        }

        public final boolean isNetworkFailure() {
            return this == NetworkUnavailable || this == NetworkNotConnected;
        }

        public final boolean isLocalFailure() {
            return this == NoConnectivityManager || this == NoContext;
        }

        public final boolean isPingFailure() {
            return this == ConnectToUrlFailed || this == InvalidResponseCodeReturned;
        }
    }


    /**
     * Closes the stream if it is non-null and logs an IOException from close instead of throwing
     * it, so the call can sit in a finally block without hiding an earlier exception.
     */
    public static void closeQuietly(InputStream is) {
        try {
            if (is != null)
                is.close();
        } catch (IOException ioe) {
            Logger.warn("RalnevanWebViewUtils", "Failed to close " + is.getClass().getSimpleName()
                    + " properly.");
        }
    }

    /**
     * Same behaviour as the InputStream overload, for output streams.
     */
    public static void closeQuietly(OutputStream os) {
        try {
            if (os != null)
                os.close();
        } catch (IOException ioe) {
            Logger.warn("RalnevanWebViewUtils", "Failed to close " + os.getClass().getSimpleName()
                    + " properly.");
        }
    }
}
