// Stand-in for the outside upload backend whose settings CallbackDispatcher.uploadEvents reads.
package cct;

import holders.ObjectHolder;

public final class UploadBackend {
    public final int readTimeoutMs;
    /** Holds the {@code json.JsonEncoderConfig} that the request body is written with. */
    public final ObjectHolder encoderHolder;

    public UploadBackend(int readTimeoutMs, ObjectHolder encoderHolder) {
        this.readTimeoutMs = readTimeoutMs;
        this.encoderHolder = encoderHolder;
    }
}
