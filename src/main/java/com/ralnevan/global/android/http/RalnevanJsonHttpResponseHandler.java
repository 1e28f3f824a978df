/*
 * Builds a JsonResponseHandler for one request, handing the given RequestSender to the base
 * handler through its constructor.
 */
package com.ralnevan.global.android.http;

import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.RequestSender;

/**
 * A JsonResponseHandler for one request of a client.
 */
public class RalnevanJsonHttpResponseHandler extends JsonResponseHandler {
    public RalnevanJsonHttpResponseHandler(RequestSender client, HttpRequest request) {
        super(client);
    }
}
