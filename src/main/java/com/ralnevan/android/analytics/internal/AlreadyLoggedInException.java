/*
 * Thrown by a session's login when it already has a user; setUser only logs it.
 */
package com.ralnevan.android.analytics.internal;

public class AlreadyLoggedInException extends Exception {
   private static final long serialVersionUID = 1L;

   public AlreadyLoggedInException(String message) {
      super(message);
   }
}
