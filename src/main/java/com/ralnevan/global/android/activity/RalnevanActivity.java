/*
 * Base FragmentActivity that sends creation through ActivityNetworkChecker and calls the
 * overridable onReady only once SDK state is restored and, if enabled, the network is available.
 * It also carries the SDK's init parameters in the instance bundle. saveInitState writes them
 * encrypted, and ensureInitialized decrypts them to re-initialize when the activity is recreated
 * while the SDK is not initialized. encrypt and decrypt share one AES key from deriveKey and one
 * hex format, so they must change together. The static helpers are also used by the list and tab
 * activity bases.
 */
package com.ralnevan.global.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.util.InvalidParameterException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RalnevanActivity extends FragmentActivity {

    /**
     * Hashed by deriveKey into the AES key for encrypt and decrypt; changing it leaves bundles
     * saved earlier undecryptable, so ensureInitialized would fail to initialize and restart the
     * app.
     */
    private static String secretSeed = "vZ7PRLwZmf0BC5BJDb5fYOyUOmkgdw4LUBiCE8ercOwZUhIbyYYn1AJVyGvM";

    private ActivityNetworkChecker networkChecker = new ActivityNetworkChecker();

    /**
     * Override point for supplying a different checker; onCreate always fetches the checker
     * through this method.
     */
    protected ActivityNetworkChecker getNetworkChecker() {
        return networkChecker;
    }

    /**
     * The main activity subclasses return false so the entry point opens without the connectivity
     * test.
     */
    protected boolean isNetworkCheckEnabled() {
        return true;
    }

    /**
     * Runs before super.onCreate and before any restore or network check, even when onReady never
     * follows.
     */
    protected void onPreCreate() {}

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        onPreCreate();
        super.onCreate(savedInstanceState);

        getNetworkChecker().checkNetworkOnCreate(this, isNetworkCheckEnabled(), savedInstanceState, new ActivityNetworkChecker.IOnCreateCallback() {
            @Override
            public final void onReady(Bundle savedInstanceState) {
                RalnevanActivity.this.onReady(savedInstanceState);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the encrypted init data that ensureInitialized reads back if this activity is
        // recreated while the SDK is not initialized.
        saveInitState(this, outState);

    }

    protected void onReady(Bundle savedInstanceState) {}

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to the shared instance, as the list and tab bases also do.
        Ralnevan.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ralnevan.getInstance().onResume();
    }

    static void finishIfNotTaskRoot(Activity activity) {
        // A main activity started again on top of an existing task finishes instead of showing a
        // second copy; the root instance stays.
        if (!activity.isTaskRoot()) {
            Logger.debug("RalnevanMainActivity", "Main Activity is not the root. Finishing Main Activity instead of launching.");
            activity.finish();
        }
    }

    /**
     * Keys here must match those read in ensureInitialized. Each string goes through encrypt, so a
     * null value is stored as an empty string. If the package lookup fails, appVersionCode is not
     * written. Bundle.getInt then returns 0, and the version check restarts the app unless the
     * installed code is also 0.
     */
    public static void saveInitState(Context context, Bundle bundle) {
        // toString must give a name that ServerMode.valueOf accepts on restore.
        bundle.putString("serverMode", encrypt(Ralnevan.getInstance().getServerMode().toString()));
        bundle.putString("appKey", encrypt(Ralnevan.getInstance().getAppKey()));
        bundle.putString("appVersion", encrypt(Ralnevan.getInstance().getAppVersion()));
        bundle.putString("socialConsumerKey", encrypt(Ralnevan.__private.getConsumerCredentials().getConsumerKey()));
        bundle.putString("socialConsumerSecret", encrypt(Ralnevan.__private.getConsumerCredentials().getConsumerSecret()));
        try {
            bundle.putInt("appVersionCode", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-initializes Ralnevan from the saved state when it is not initialized.
     * Restarts the app if the stored version code differs from the installed
     * one or if initialization fails.
     * 
     * @param activity
     * @param savedInstanceState
     * @return true if the activity may continue, false if the app is being restarted
     */
    public static boolean ensureInitialized(Activity activity, Bundle savedInstanceState) {
        // With no saved state, or with the SDK already initialized, nothing below runs and the
        // result stays true.
        boolean success = true;
        // Only do this on non-initialized state
        if (!Ralnevan.isInitialized() && savedInstanceState != null) {
            Logger.debug("RalnevanActivity", "Ralnevan not initialized, re-initializing");

            String serverMode = decrypt(savedInstanceState.getString("serverMode"));
            String appKey = decrypt(savedInstanceState.getString("appKey"));
            String appVersion = decrypt(savedInstanceState.getString("appVersion"));
            String scKey = decrypt(savedInstanceState.getString("socialConsumerKey"));
            String scSecret = decrypt(savedInstanceState.getString("socialConsumerSecret"));
            int versionCode = savedInstanceState.getInt("appVersionCode");

            Logger.debug("RalnevanActivity", "Init data: server: " + serverMode + ", appkey: " + appKey + ", appVersion: " + appVersion + ", storedAppVersionCode: " + versionCode);

            // If the stored version code does not match the installed one, restart the app
            int currentVersionCode = -1;
            try {
                // Stays -1 if the lookup fails, so the comparison below restarts the app unless
                // the stored code is also -1.
                currentVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (currentVersionCode != versionCode) {
                Logger.debug("RalnevanActivity", "Version code mismatch: " + currentVersionCode + " vs " + versionCode);
                restartApp(activity);
                return false;
            }

            try {
                // Each failure type is only logged; whether initialization worked is judged
                // afterwards from isInitialized.
                Ralnevan.getInstance().initialize(activity, ServerMode.valueOf(serverMode), appKey, appVersion, scKey, scSecret);
            } catch (IEventReporter.EventReportException e) {
                Logger.error("RalnevanActivity", e.getMessage(), e);
            } catch (InvalidParameterException e) {
                Logger.error("RalnevanActivity", e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                // A saved value that did not decrypt reads as empty, which names no server mode.
                Logger.error("RalnevanActivity", e.getMessage(), e);
            }

            // Catches both a thrown exception and an initialize call that returned without leaving
            // the SDK initialized.
            if (!Ralnevan.isInitialized()) {
                success = false;
                restartApp(activity);
            }
        }
        return success;
    }

    private static void restartApp(Activity activity) {
        Logger.warn("RalnevanActivity", "App is being restarted");
        try {
            // getLaunchIntentForPackage can return null when the package has no launch activity;
            // the resulting NullPointerException from addFlags is rethrown as a RuntimeException.
            Intent mStartActivity = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
            // CLEAR_TOP removes activities above the launch activity if it is already in the task.
            // This method does not finish the current activity; callers return false and stop.
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            activity.startActivity(mStartActivity);
        } catch (NullPointerException e) {
            throw new RuntimeException("No main activity found");
        }
    }


    /**
     * Returns uppercase hex, two characters per ciphertext byte, using the platform default
     * charset for the input bytes. Null input gives an empty string, and any cipher error is
     * rethrown unchecked.
     */
    public static String encrypt(String input) {
        String result = "";
        if (input == null) {
            return result;
        }

        try {
            byte[] key = deriveKey(secretSeed.getBytes());
            byte[] bytesToEncrypt = input.getBytes();

            byte[] encrypted;
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher encryptCipher = Cipher.getInstance("AES");
            encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = encryptCipher.doFinal(bytesToEncrypt);

            result = toHex(encrypted);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * Inverse of encrypt: hex pairs become bytes, then AES runs with the same derived key. Null,
     * empty or undecryptable input, or any exception, yields an empty string. An odd trailing hex
     * digit is ignored because the length is halved.
     */
    public static String decrypt(String input) {
        byte[] decryptedBytes = new byte[0];
        try {
            byte[] key = deriveKey(secretSeed.getBytes());

            byte[] encryptedBytes;
            if (input == null) {
                encryptedBytes = new byte[0];
            } else {
                encryptedBytes = new byte[input.length() / 2];
                for (int i = 0; i < encryptedBytes.length; i++) {
                    // Each pair is parsed in base 16, e.g. "A7" gives 167, which the narrowing
                    // cast stores as byte -89.
                    int integer = Integer.valueOf(input.substring(i * 2, i * 2 + 2), 16);
                    encryptedBytes[i] = (byte)integer;
                }
            }

            // Empty input yields an empty string without touching the cipher.
            if (encryptedBytes.length != 0) {
                SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
                Cipher decryptCipher = Cipher.getInstance("AES");
                decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec);
                decryptedBytes = decryptCipher.doFinal(encryptedBytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new String(decryptedBytes);
    }

    private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException {
        // The seed's SHA-256 cut to 128 bits: a seeded SHA1PRNG does not repeat its output on newer
        // Android, so a key drawn from one could not decrypt the state it saved.
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
    }

    private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private static String toHex(byte[] b) {
        String result = "";
        if (b == null)
            return result;
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // The mask removes sign extension: byte -89 (0xA7) shifts to -6, and & 0x0F turns that
            // into 10, 'A'. The low nibble is 7, giving "A7".
            int hi = (b[i] >> 4) & 0x0F;
            sb.append(HEX_CHARS[hi]);
            int lo = b[i] & 0x0F;
            sb.append(HEX_CHARS[lo]);

        }
        result = sb.toString();
        return result;
    }
}
