// Stand-in for the outside upload response that CallbackDispatcher.uploadEvents returns.
package model;

import java.net.URL;

public final class UploadResponse {
    public final int code;
    /** The Location of a redirect, else null. */
    public final URL redirectUrl;
    public final long nextRequestWaitMillis;

    public UploadResponse(int code, URL redirectUrl, long nextRequestWaitMillis) {
        this.code = code;
        this.redirectUrl = redirectUrl;
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }
}
