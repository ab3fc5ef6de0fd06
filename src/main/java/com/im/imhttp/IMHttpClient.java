/*
 * Runs HTTP requests on a fixed pool of four daemon threads behind one shared instance. submit
 * checks the request and queues it. perform opens an IMHttpConnection, writes either an upload
 * body or a form-encoded POST body, and reads the status and content into an IMHttpResponse and
 * the request's monitor data. It then tells the upload, the debug reporter and the listener, in
 * that order. Whether a status line arrived decides which listener method runs.
 */
package com.im.imhttp;

import com.im.imtools.IMDebuger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs requests on a small pool of background threads. The listener hears onCMHttpEventSuccessed
 * when a response arrived, whatever its HTTP status, and onCMHttpEventFailed when none did.
 */
public class IMHttpClient {
    public interface CMHttpEventListener {
        void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response);
        void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response);
    }

    /**
     * Created when the class loads and shared by every caller.
     */
    private static final IMHttpClient mInstance = new IMHttpClient();
    /**
     * Daemon threads do not keep the process alive; at most four requests run at once and the rest
     * wait in the queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "IMHttpClient");
        thread.setDaemon(true);
        return thread;
    });

    private IMHttpClient() {}

    public static IMHttpClient getInstance() {
        return mInstance;
    }

    /**
     * Queues the request (GET or POST, as it was initialized). Returns 0 when queued, -1 for a
     * request without a URL, -2 when the pool refuses it. tag is handed to the debug reporter in
     * an IMDebugContext.
     */
    public int post(IMHttpRequest request, Object tag, CMHttpEventListener listener) {
        return submit(request, tag, null, listener);
    }

    /**
     * A null upload means a plain request; otherwise the upload writes the body and is told the
     * outcome.
     */
    int submit(IMHttpRequest request, Object tag, IMHttpUploadFile upload, CMHttpEventListener listener) {
        if (request == null || request.getUrl() == null) {
            return -1;
        }
        try {
            mExecutor.execute(() -> perform(request, tag, upload, listener));
        } catch (RejectedExecutionException e) {
            return -2;
        }
        return 0;
    }

    private void perform(IMHttpRequest request, Object tag, IMHttpUploadFile upload, CMHttpEventListener listener) {
        IMHttpResponse response = new IMHttpResponse();
        IMHttpRequest.CMHttpMonitorData monitor = request.mMonitorData;
        // The chained assignment gives the monitor and the request the same start time.
        monitor.startTime = request.mRequestTimestamp = System.currentTimeMillis();
        monitor.url = request.getUrl().toString();
        boolean arrived = false;
        IMHttpConnection connection = new IMHttpConnection();
        try {
            int ret = connection.initialize(request.getMethodName(), monitor.url, request.mConfig.mConnectTimeout,
                    request.mConfig.mReadTimeout, request.isPost());
            // A non-zero result is turned into an IOException so it takes the same no-answer path,
            // with mErrorCode -1.
            if (ret != 0) {
                throw new IOException("CONNECTION_INITIALIZE_FAILED " + ret);
            }
            HttpURLConnection conn = connection.getConnection();
            if (upload != null) {
                upload.writeTo(conn, request.getParams());
            } else if (request.isPost()) {
                // Form body with a fixed length, so the connection sends a Content-Length header
                // rather than chunked data.
                byte[] body = request.encodeParams().getBytes(StandardCharsets.UTF_8);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            response.mResponseCode = conn.getResponseCode();
            // getResponseCode returns -1 when the reply is not valid HTTP, which is treated as no
            // answer.
            if (response.mResponseCode < 0) {
                throw new IOException("INVALID_HTTP_RESPONSE");
            }
            // Set once a status is known; a failure after this point, such as reading the body,
            // gives mErrorCode -2 instead of -1.
            arrived = true;
            response.mResponseMessage = conn.getResponseMessage();
            // Statuses of 400 and above are read from the error stream, which may be null; readAll
            // then returns an empty body.
            InputStream in = response.mResponseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            response.mContent = readAll(in);
        } catch (Exception e) {
            monitor.exception = e;
            // For example, a connect timeout gives -1 and onCMHttpEventFailed, while a broken body
            // read after a 200 gives -2 and still reaches onCMHttpEventSuccessed.
            response.mErrorCode = arrived ? -2 : -1;
            response.mErrorMsg = e.toString();
        } finally {
            // The connection is always released, before any callback runs.
            connection.release();
        }
        monitor.endTime = response.mResponseTimestamp = System.currentTimeMillis();
        monitor.httpCode = response.mResponseCode;

        if (upload != null) {
            // The upload learns the outcome before the reporter and the listener are called.
            upload.finished(arrived, response.mErrorCode, response.mResponseTimestamp);
        }
        IMDebuger.IMDebugReportListener reporter = IMDebuger.mReportListener;
        if (reporter != null) {
            try {
                // A failing debug reporter is caught and printed, so the listener is still called.
                reporter.onIMReportHttpRequest(false, new IMDebuger.IMDebugContext(tag), monitor);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (listener == null) {
            return;
        }
        try {
            if (arrived) {
                listener.onCMHttpEventSuccessed(request, response);
            } else {
                listener.onCMHttpEventFailed(request, response);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads until end of stream and closes the input; a null stream gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
