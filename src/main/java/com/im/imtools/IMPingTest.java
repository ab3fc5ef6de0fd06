/*
 * Serves only as a namespace: the private constructor blocks instances, and CMPingContext is a
 * plain mutable record with public fields.
 */
package com.im.imtools;

/**
 * Ping probes of a domain or IP. Only the result record is kept here: it is what
 * IMDebuger.IMDebugReportListener.onIMReportPingResult hands on.
 */
public final class IMPingTest {
    /**
     * Static nested, so it can be built without any IMPingTest instance.
     */
    public static class CMPingContext {
        public String host;
        public String ip;
        public int    count;        // echo requests sent
        public int    received;     // echo replies received
        public long   avgDelay;     // ms, over the replies
        public int    errorCode;    // 0, or negative when the probe could not run
    }

    private IMPingTest() {}
}
