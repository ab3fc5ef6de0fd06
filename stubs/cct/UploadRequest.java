// Stand-in for the outside upload request that CallbackDispatcher.uploadEvents sends.
package cct;

import java.net.URL;

import upload.LogBatch;

public final class UploadRequest {
    public final URL url;
    /** Sent as a header when not null. */
    public final String apiKey;
    public final LogBatch body;

    public UploadRequest(URL url, String apiKey, LogBatch body) {
        this.url = url;
        this.apiKey = apiKey;
        this.body = body;
    }
}
