/*
 * Builds IMHttpRequest objects from plain arguments and queues them on the shared IMHttpClient, so
 * callers get results only through their listeners. A bad argument or a failed initialize returns
 * false before anything is queued. The upload path adds an IMHttpUploadFile task that carries the
 * headers and the file, while the form fields stay on the request. The MD5 helpers hash a file
 * stream or a string and format the digest with IMBaseHelper.byte2hex.
 */
package com.im.imhttp;

import com.im.imlogic.IMBaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

/**
 * One-call requests on IMHttpClient, and MD5 helpers. The easy* methods return true when the
 * request was queued; the result then comes through the listener.
 */
public final class IMHttpHelper {
    private IMHttpHelper() {}

    public static boolean easyPOST(String url, Map<String, String> params, IMHttpClient.CMHttpEventListener listener) {
        return easyRequest(IMHttpRequest.IM_HTTP_METHOD_POST, url, params, listener);
    }

    public static boolean easyGET(String url, Map<String, String> params, IMHttpClient.CMHttpEventListener listener) {
        return easyRequest(IMHttpRequest.IM_HTTP_METHOD_GET, url, params, listener);
    }

    /**
     * Shared by easyPOST and easyGET. The request always uses the default timeouts because the
     * config passed is null. For GET, getUrl turns the params into the query string when the URL
     * is read, so adding them after initialize is enough.
     */
    private static boolean easyRequest(int method, String url, Map<String, String> params, IMHttpClient.CMHttpEventListener listener) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        IMHttpRequest request = new IMHttpRequest(null);
        if (request.initialize(method, url) != 0) {
            return false;
        }
        request.putParams(params);
        // Only a 0 from the client counts as queued; any other code becomes false.
        return IMHttpClient.getInstance().post(request, null, listener) == 0;
    }

    /**
     * POSTs params (form fields) and the file at filePath (field fieldName, file name fileName) as
     * multipart/form-data. headers may be null; name names the task. Returns false for an empty
     * URL, a missing file or a request that could not be queued.
     */
    public static boolean easyUpload(IMHttpConfig                                  config,
                                     String                                        url,
                                     Map<String, String>                           params,
                                     Map<String, String>                           headers,
                                     String                                        fieldName,
                                     String                                        fileName,
                                     String                                        filePath,
                                     String                                        name,
                                     IMHttpClient.CMHttpEventListener              listener,
                                     IMHttpUploadFile.CMHttpUploadFileListener     fileListener) {
        // The file is checked here, so a missing path fails at once instead of inside the task. An
        // empty fileName is allowed, because IMHttpUploadFile then uses the file's own name.
        if (url == null || url.isEmpty() || fieldName == null || fieldName.isEmpty()
                || filePath == null || !new File(filePath).isFile()) {
            return false;
        }
        IMHttpRequest request = new IMHttpRequest(config);
        if (request.initialize(IMHttpRequest.IM_HTTP_METHOD_POST, url) != 0) {
            return false;
        }
        request.putParams(params);
        IMHttpUploadFile task = new IMHttpUploadFile(name, headers, fieldName, fileName, filePath, fileListener);
        return IMHttpClient.getInstance().submit(request, null, task, listener) == 0;
    }

    /** Lower-case hex MD5 of the file, or null when it is missing or unreadable. */
    public static String getFileMD5(String path) {
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            return null;
        }
        // Reads in 8 KB chunks, so a large file is hashed without being loaded whole;
        // try-with-resources closes the stream on every path.
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return IMBaseHelper.byte2hex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /** Lower-case hex MD5 of the UTF-8 bytes of text, or null for null. */
    public static String getStringMD5(String text) {
        if (text == null) {
            return null;
        }
        try {
            return IMBaseHelper.byte2hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}
