/*
 * Holds a request's parts for HttpClient.send: method, path, query pairs and headers, plus one
 * body that is either a raw entity or form parameters.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * One request: method (GET when not set), path relative to the client's URL (or an absolute URL),
 * query parameters, headers and an optional body (an entity or form parameters).
 */
public class HttpRequest {
    /**
     * HttpClient upper-cases the method, and anything other than POST, PUT or DELETE is sent as
     * GET.
     */
    private String method = "GET";
    private String path;
    private final List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
    private final List<Header> headers = new ArrayList<Header>();
    private HttpEntity entity;
    private RequestParams params;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void addQueryParam(String name, String value) {
        queryParams.add(new BasicNameValuePair(name, value));
    }

    /**
     * The list itself, which HttpClient also reads for signing, so pairs added later are included.
     */
    public List<NameValuePair> getQueryParams() {
        return queryParams;
    }

    public void setHeader(String name, String value) {
        // Adds rather than replaces, so two calls with one name send the header twice; the
        // client's own headers follow these.
        headers.add(new BasicHeader(name, value));
    }

    public List<Header> getHeaders() {
        return headers;
    }

    /**
     * The two bodies exclude each other: setting one clears the other, so the last call wins.
     */
    public void setBody(HttpEntity entity) {
        this.entity = entity;
        this.params = null;
    }

    /**
     * Form parameters become the entity only at send time; GET and DELETE send no body.
     */
    public void setBody(RequestParams params) {
        this.params = params;
        this.entity = null;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public RequestParams getParams() {
        return params;
    }
}
