/*
 * Represents one file upload from construction to result. The helper creates the task with its
 * headers and file details, and writeTo then streams the multipart body onto a prepared
 * connection. writeTo works out the exact body length first, so the connection streams in
 * fixed-length mode without buffering the file. It fires Began once and Progress after each chunk.
 * finished turns the outcome into Successed or Failed; this class never calls the Canceled
 * callback.
 */
package com.im.imhttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One multipart/form-data upload: the request's parameters as form fields, then the file. The task
 * is handed to every CMHttpUploadFileListener call.
 */
public class IMHttpUploadFile {
    public interface CMHttpUploadFileListener {
        void onCMHttpUploadFileBegan(IMHttpUploadFile task);
        void onCMHttpUploadFileProgress(IMHttpUploadFile task, int currentSize, int totalSize, long stamp);
        void onCMHttpUploadFileSuccessed(IMHttpUploadFile task, long stamp);
        void onCMHttpUploadFileCanceled(IMHttpUploadFile task, long stamp);
        void onCMHttpUploadFileFailed(IMHttpUploadFile task, int errorCode, long stamp);
    }

    /** The answer of the IM server's upload: the file's URLs, or the failed request. */
    public interface CMHttpUploadIMFileListener {
        void onCMHttpUploadIMFileSuccessed(int code, String thumbUrl, String url);
        void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response);
    }

    public final String                         mName;
    public final String                         mFieldName;
    public final String                         mFileName;
    public final String                         mFilePath;
    private final Map<String, String>           mHeaders;
    private final CMHttpUploadFileListener      mListener;

    IMHttpUploadFile(String name, Map<String, String> headers, String fieldName, String fileName, String filePath,
                     CMHttpUploadFileListener listener) {
        mName = name;
        mHeaders = headers;
        mFieldName = fieldName;
        // When fileName is null or empty, the last path segment is used, e.g. /sdcard/a/photo.jpg
        // gives photo.jpg.
        mFileName = (fileName == null || fileName.isEmpty()) ? new File(filePath).getName() : fileName;
        mFilePath = filePath;
        mListener = listener;
    }

    void writeTo(HttpURLConnection conn, Map<String, String> fields) throws IOException {
        String boundary = "----IMHttpUploadFile" + Long.toHexString(System.nanoTime());
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            // Each field becomes its own part; a null value is sent as an empty string instead of
            // being skipped, unlike in encodeParams.
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(entry.getKey())
                    .append("\"\r\n\r\n").append(entry.getValue() == null ? "" : entry.getValue()).append("\r\n");
        }
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(mFieldName)
                .append("\"; filename=\"").append(mFileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        // Prefix and suffix are encoded once, so their byte lengths, not their character counts,
        // go into the declared length.
        byte[] prefix = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        File file = new File(mFilePath);
        long total = file.length();

        if (mHeaders != null) {
            for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // Set after the caller's headers, so a Content-Type among them is overridden.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The declared length is prefix bytes + file size + suffix bytes, e.g. 300 + 10000 + 40 =
        // 10340. The writes below must add up to exactly this, so the file must keep its size
        // while it is sent. HttpURLConnection requires this before the output stream is opened.
        conn.setFixedLengthStreamingMode(prefix.length + total + suffix.length);

        if (mListener != null) {
            mListener.onCMHttpUploadFileBegan(this);
        }
        // Both streams are closed when writing ends or throws; an exception goes to the caller
        // without any listener callback here.
        try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
            out.write(prefix);
            byte[] buffer = new byte[32 * 1024];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (mListener != null) {
                    // Called after every chunk with the bytes written so far, so a 100 KB file
                    // read in full 32 KB buffers reports 32, 64, 96 and 100 KB.
                    mListener.onCMHttpUploadFileProgress(this, (int) done, (int) total, System.currentTimeMillis());
                }
            }
            out.write(suffix);
        }
    }

    void finished(boolean arrived, int errorCode, long stamp) {
        if (mListener == null) {
            return;
        }
        if (arrived) {
            mListener.onCMHttpUploadFileSuccessed(this, stamp);
        } else {
            mListener.onCMHttpUploadFileFailed(this, errorCode, stamp);
        }
    }
}
