/*
 * Keeps one Credentials object in PersistentStorage under the key "__MBG_CREDENTIALS". Save, clear
 * and load are all synchronized on the class, so they never interleave, and each one logs its
 * failure instead of passing it to the caller.
 */
package com.ralnevan.ww.android;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.util.PersistentStorage;
import com.ralnevan.ww.android.network.util.Credentials;

import java.io.IOException;

@PrivateAPI
public class CacheManager {
   public static synchronized void saveCredentials(Context context, Credentials credentials) {
      try {
         PersistentStorage.save(context, "__MBG_CREDENTIALS", credentials);
      } catch (IOException ioException) {
         Logger.error("CacheManager", "CacheManager.saveCache failed", ioException);
      }
   }

   public static synchronized void clearCredentials(Context context) {
      try {
         // The stored value is loaded only to test whether anything is there; the file with the
         // key's name is deleted only when this load returns non-null.
         Object credentials = PersistentStorage.load(context, "__MBG_CREDENTIALS");

         if (credentials != null) {
            context.deleteFile("__MBG_CREDENTIALS");
         }
      } catch (IOException ioException) {
         Logger.debug("CacheManager", "CacheManager.ensureCacheEmpty failed", ioException);
      }
   }

   public static synchronized Credentials loadCredentials(Context context) {
      Credentials credentials = null;

      try {
         // Any failure is caught below, including a stored object that is not a Credentials, so
         // the method then returns null just as it does when nothing was saved.
         credentials = (Credentials) PersistentStorage.load(context, "__MBG_CREDENTIALS");
      } catch (Exception ex) {
         Logger.debug("CacheManager", "CacheManager.loadCache failed", ex);
      }

      return credentials;
   }
}
