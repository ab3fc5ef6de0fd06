/*
 * Manages one HttpURLConnection over its lifetime. initialize opens and configures it once,
 * getConnection hands it to the caller for writing and reading, and release disconnects it.
 * release also clears the field, so initialize can succeed again afterwards.
 */
package com.im.imhttp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens and configures one HttpURLConnection; nothing is sent until the caller writes or reads.
 */
public class IMHttpConnection {
    private HttpURLConnection mConnection;

    /**
     * Returns 0 on success, -1 for a missing method or URL, -2 for a URL that is not http(s), -3
     * when the URL cannot be opened or the method is refused, and -4 when already initialized.
     */
    public int initialize(String method, String url, int connectTimeout, int readTimeout, boolean doOutput) {
        if (method == null || method.isEmpty() || url == null || url.isEmpty()) {
            return -1;
        }
        // The field is set only after every step succeeds, so a failed call leaves the object
        // ready for another try; a second call without release is refused.
        if (mConnection != null) {
            return -4;
        }
        try {
            URLConnection connection = new URL(url).openConnection();
            if (!(connection instanceof HttpURLConnection)) {
                return -2;
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setRequestMethod(method);
            // Negative timeouts are clamped to 0, which HttpURLConnection treats as no timeout,
            // instead of letting the setter throw.
            http.setConnectTimeout(Math.max(0, connectTimeout));
            http.setReadTimeout(Math.max(0, readTimeout));
            http.setDoInput(true);
            http.setDoOutput(doOutput);
            // Caching is switched off, so each request goes to the server.
            http.setUseCaches(false);
            mConnection = http;
            return 0;
        } catch (Exception e) {
            return -3;
        }
    }

    public HttpURLConnection getConnection() {
        return mConnection;
    }

    public void release() {
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }
}
