/*
 * Holds the current credentials, user and cookie store together. update replaces all three at
 * once, and every accessor is synchronized on the instance, so a reader never sees a half-applied
 * update.
 */
package com.ralnevan.ww.android;

import com.ralnevan.global.android.data.User;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

public final class Session {
   private Credentials credentials;
   private CookieStore cookieStore;
   private User user;

   public final synchronized void update(Credentials credentials, User user, CookieStore cookieStore) {
      this.credentials = credentials;
      this.user = user;
      this.cookieStore = cookieStore;
   }

   public final synchronized boolean isLoggedIn() {
      // Being logged in needs non-null credentials that hold an OAuth token; a user alone is not
      // enough.
      return (this.getCredentials() != null && this.getCredentials().hasOAuthToken());
   }

   public final synchronized Credentials getCredentials() {
      return credentials;
   }

   public final synchronized CookieStore getCookieStore() {
      return cookieStore;
   }

   public final synchronized User getUser() {
      return user;
   }

   public final synchronized User getCurrentUser() {
      return getUser();
   }
}
