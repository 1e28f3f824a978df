package com.ralnevan.ww.android.network;

import com.loopj.android.http.AsyncHttpClient;
import com.ralnevan.ww.android.network.util.UrlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;

/**
 * Sends HttpRequests asynchronously (android-async-http) to the request's path under the base URL.
 */
public class HttpClient {
    /**
     * Every HttpClient has its own AsyncHttpClient. Copies don't take the template's executor, so
     * setExecutor applies only to this client.
     */
    private final AsyncHttpClient client = RequestThreadPool.newAsyncHttpClient();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private String baseUrl;
    private CookieStore cookieStore;

    public HttpClient() {
    }

    /** A client with the base URL, cookie store and headers of the template. */
    HttpClient(HttpClient template) {
        baseUrl = template.baseUrl;
        // Headers are copied, so a later setHeader on either client leaves the other unchanged.
        headers.putAll(template.headers);
        // The cookie store is the same object as the template's, so cookies from either client's
        // answers reach both.
        if (template.cookieStore != null) {
            setCookieStore(template.cookieStore);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setExecutor(ThreadPoolExecutor executor) {
        client.setThreadPool(executor);
    }

    /** Cookies of the answers are kept in the store and sent with later requests. */
    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
        client.setCookieStore(cookieStore);
    }

    /** A header sent with every request of this client. */
    protected void setHeader(String name, String value) {
        headers.put(name, value);
    }
    public void send(HttpRequest request, HttpResponseListener listener) {
        String url = resolveUrl(request);
        // Headers go out in this order: the request's own, then the client's, then Authorization.
        // A name set in two places is sent twice.
        List<Header> headers = new ArrayList<Header>(request.getHeaders());
        for (Map.Entry<String, String> header : this.headers.entrySet()) {
            headers.add(new BasicHeader(header.getKey(), header.getValue()));
        }
        // Signed against the URL before the query is appended. signedParams covers the query
        // parameters separately.
        Header authorization = authorize(request, url);
        if (authorization != null) {
            headers.add(authorization);
        }
        if (!request.getQueryParams().isEmpty()) {
            // Joined with "&" when the path already has a query. For example, "/a?x=1" with y=2
            // becomes "/a?x=1&y=2".
            url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(request.getQueryParams(), "UTF-8");
        }
        HttpEntity entity = request.getEntity();
        try {
            // setBody keeps only one of entity and params, so when params are set they make the
            // body.
            if (request.getParams() != null) {
                entity = request.getParams().getEntity(listener);
            }
        } catch (IOException e) {
            // A body that can't be built is reported as a status 0 failure, which
            // JsonResponseHandler treats as no answer. Nothing is sent.
            listener.sendFailureMessage(0, null, null, e);
            return;
        }
        Header[] allHeaders = headers.toArray(new Header[headers.size()]);
        // Upper-cased so "post" works. Any other method, HEAD included, goes out as GET.
        String method = request.getMethod().toUpperCase();
        if ("POST".equals(method)) {
            client.post(null, url, allHeaders, entity, null, listener);
        } else if ("PUT".equals(method)) {
            client.put(null, url, allHeaders, entity, null, listener);
        } else if ("DELETE".equals(method)) {
            // DELETE and GET send no body, even when one was set.
            client.delete(null, url, allHeaders, listener);
        } else {
            client.get(null, url, allHeaders, null, listener);
        }
    }

    /** The request's URL without its query: its path under the base URL. */
    protected String resolveUrl(HttpRequest request) {
        return UrlUtil.buildUrl(baseUrl, request.getPath());
    }

    /** The Authorization header for the request, or null to send none. */
    protected Header authorize(HttpRequest request, String url) {
        // This client sends none; subclasses that sign requests return one.
        return null;
    }

    /** The request's query and string form parameters, the ones a signature covers. */
    protected static List<NameValuePair> signedParams(HttpRequest request) {
        // A fresh list, with the query parameters first, then the string form parameters. An
        // entity body is not covered.
        List<NameValuePair> params = new ArrayList<NameValuePair>(request.getQueryParams());
        if (request.getParams() != null) {
            params.addAll(request.getParams().getStringParams());
        }
        return params;
    }
}
