/*
 * Sends event request strings and answers through a listener until closed; isOpen reports whether
 * it is still open.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.ww.android.network.HttpResponseListener;

public interface PipeSender {

   void send(String eventRequest, HttpResponseListener listener) throws Exception;

   void close() throws Exception;

   boolean isOpen();
}
