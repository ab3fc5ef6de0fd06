/*
 * Carries one request from construction to execution. The constructor fixes the timeouts,
 * initialize validates and stores the method and URL, and putParams accumulates parameters. When
 * the request is built for the wire, getUrl, isPost and encodeParams are read. mMonitorData gets
 * its method and URL in initialize, and mRequestTimestamp is volatile, so a write on one thread is
 * visible on another.
 */
package com.im.imhttp;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request: method, URL and form parameters. POST sends the parameters form-encoded in the body,
 * GET appends them to the URL as a query string.
 */
public class IMHttpRequest {
    public static final int IM_HTTP_METHOD_GET  = 1;
    public static final int IM_HTTP_METHOD_POST = 2;

    /** What happened to the request, filled in by IMHttpClient and handed to the debug reporter. */
    public static class CMHttpMonitorData {
        public String    url;
        public String    method;
        public int       httpCode;
        public long      startTime;
        public long      endTime;
        public Throwable exception;

        @Override
        public String toString() {
            return "CMHttpMonitorData{" + method + " " + url + " code=" + httpCode
                    + " delay=" + (endTime - startTime) + " exception=" + exception + "}";
        }
    }

    public final IMHttpConfig           mConfig;
    public final CMHttpMonitorData      mMonitorData = new CMHttpMonitorData();
    public volatile long                mRequestTimestamp;
    /**
     * Keeps insertion order, so the encoded query or body lists parameters in the order they were
     * put; a repeated key overwrites its value in place.
     */
    private final Map<String, String>   mParams = new LinkedHashMap<>();
    private int                         mMethod;
    private String                      mUrl;

    public IMHttpRequest(IMHttpConfig config) {
        mConfig = config != null ? config : new IMHttpConfig();
    }

    /**
     * method is IM_HTTP_METHOD_GET (1) or IM_HTTP_METHOD_POST (2). Returns 0, or -1 for another
     * method, -2 for an empty URL, -3 for a malformed one.
     */
    public int initialize(int method, String url) {
        if (method != IM_HTTP_METHOD_GET && method != IM_HTTP_METHOD_POST) {
            return -1;
        }
        if (url == null || url.isEmpty()) {
            return -2;
        }
        try {
            // Only parses, to reject malformed URLs; any scheme that java.net.URL knows passes
            // here.
            new URL(url);
        } catch (MalformedURLException e) {
            return -3;
        }
        // Fields change only after all checks pass, so a failed call leaves an earlier method and
        // URL in place.
        mMethod = method;
        mUrl = url;
        mMonitorData.method = getMethodName();
        mMonitorData.url = url;
        return 0;
    }

    public void putParams(Map<String, String> params) {
        if (params != null) {
            mParams.putAll(params);
        }
    }

    /** The URL that is requested (with the query string for GET), or null before initialize. */
    public URL getUrl() {
        if (mUrl == null) {
            return null;
        }
        String url = mUrl;
        if (mMethod == IM_HTTP_METHOD_GET && !mParams.isEmpty()) {
            // Uses & when the URL already has a query: for example, base p?a=1 with parameter b=2
            // gives p?a=1&b=2. The string is rebuilt on every call, so parameters added later are
            // included.
            url += (url.indexOf('?') < 0 ? "?" : "&") + encodeParams();
        }
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    boolean isPost() {
        return mMethod == IM_HTTP_METHOD_POST;
    }

    String getMethodName() {
        return isPost() ? "POST" : "GET";
    }

    Map<String, String> getParams() {
        return mParams;
    }

    /** application/x-www-form-urlencoded text of the parameters; one with a null value is left out. */
    String encodeParams() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                // Null keys are skipped as well; the LinkedHashMap accepts them through putParams.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder turns a space into + and percent-encodes reserved characters, so key
                // x with value "a b&c" gives x=a+b%26c.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch does not run in practice.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** Parameter values are left out: they carry tokens. */
    @Override
    public String toString() {
        return "IMHttpRequest{" + (mUrl == null ? "-" : getMethodName()) + " " + mUrl + " params=" + mParams.keySet()
                + " timestamp=" + mRequestTimestamp + "}";
    }
}
