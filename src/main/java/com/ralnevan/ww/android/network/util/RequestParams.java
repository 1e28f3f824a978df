package com.ralnevan.ww.android.network.util;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Form parameters of a request body (URL-encoded, or multipart once a file is put).
 */
public class RequestParams extends com.loopj.android.http.RequestParams {

    /** The string parameters, which a signed request includes in its signature. */
    public List<BasicNameValuePair> getStringParams() {
        // Only the string parameters. Files are left out of the signature.
        return getParamsList();
    }
}
