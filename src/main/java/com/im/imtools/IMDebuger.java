/*
 * Holds the one global listener that network probes report to, and the context object that each
 * report carries.
 */
package com.im.imtools;

import com.im.imhttp.IMHttpRequest;

/**
 * Where the SDK reports its network probes: set mReportListener to hear DNS, HTTP and ping results.
 * isQuest is true when a probe starts and false when its result is in.
 */
public final class IMDebuger {
    public interface IMDebugReportListener {
        void onIMReportDnsResult(boolean isQuest, IMDebugContext dbgContext, String domain, String ipType, String dnsIP, String[] ips, long costTime);
        void onIMReportHttpRequest(boolean isQuest, IMDebugContext dbgContext, IMHttpRequest.CMHttpMonitorData monitorData);
        void onIMReportPingResult(boolean isQuest, IMDebugContext dbgContext, IMPingTest.CMPingContext pingContext);
    }

    /** What the reporting side knew about a probe: the tag its starter gave and when it was made. */
    public static class IMDebugContext {
        public final Object mTag;
        /**
         * The timestamp is taken in milliseconds when the context is built, not when a report is
         * sent.
         */
        public final long   mTimestamp = System.currentTimeMillis();

        public IMDebugContext(Object tag) {
            mTag = tag;
        }
    }

    /**
     * Static and volatile, so a listener set on any thread is seen by reporters on other threads;
     * it is shared by the whole process.
     */
    public static volatile IMDebugReportListener mReportListener;

    private IMDebuger() {}
}
