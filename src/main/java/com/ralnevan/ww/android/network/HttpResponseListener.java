package com.ralnevan.ww.android.network;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Receives the answer to a request sent through an HttpClient: onSuccess(String) with the body of
 * a 2xx answer, onFailure(Throwable, String) otherwise. Every callback does nothing unless
 * overridden; they come on the looper of the thread that created the listener (or on the sending
 * thread when it has none).
 */
public abstract class HttpResponseListener extends AsyncHttpResponseHandler {
}
