package com.ralnevan.ww.android.network.util;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * A JSON request body, sent as UTF-8 with content type application/json.
 */
public class JsonRequestBody extends StringEntity {
    public JsonRequestBody(String json) throws UnsupportedEncodingException {
        super(json, "UTF-8");
        // Set after super, replacing its text/plain type. The header then names no charset.
        setContentType("application/json");
    }
}
