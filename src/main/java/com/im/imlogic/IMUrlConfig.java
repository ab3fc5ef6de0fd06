/*
 * Reads the push report URL from the SDK singleton's shared config, and picks the debug variant
 * while debug mode is on.
 */
package com.im.imlogic;

/**
 * URLs that do not depend on the logged-in user, taken from the SDK config.
 */
public final class IMUrlConfig {
    private IMUrlConfig() {}

    public static String getLinkVPushReportUrl() {
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        return config.mIsDebugMode ? config.mLinkVPushReportURL_DEBUG : config.mLinkVPushReportURL;
    }
}
