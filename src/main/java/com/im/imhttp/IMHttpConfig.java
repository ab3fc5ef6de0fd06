/*
 * Holds the connect and read timeouts of one request; IMHttpRequest creates a fresh instance when
 * it is given null.
 */
package com.im.imhttp;

/**
 * Timeouts of one request, in milliseconds. A request made with a null config uses these defaults.
 */
public class IMHttpConfig {
    public int mConnectTimeout = 15 * 1000;
    public int mReadTimeout    = 30 * 1000;
}
