/*
 * A shared, mutable settings object that code such as IMChatroomManager reads through LVIMSDK. The
 * flags and identity fields are volatile, so an update on one thread is seen on others, while the
 * URL strings are plain fields. Each server URL has a normal form and a _DEBUG form.
 */
package com.im.imlogic;

import android.text.TextUtils;

/**
 * The SDK's settings: the app's identity, the logged-in user and the server URLs that
 * LVIMSDK.setHost fills.
 */
public class IMConfig {
    /** Cache sub-directory of each media message type, indexed by the message type 1..8. */
    public static final String[] IM_MEDIA_FILE_DIRECTORY_NAMES = {
            "unknown", "text", "image", "audio", "video", "file", "location", "emoji", "custom"};

    /**
     * Together with mAppUserID this decides invalid(), so both must be set before any operation
     * that checks login.
     */
    public volatile boolean mIsInitialized = false;
    public volatile boolean mIsDebugMode = false;
    public volatile boolean mIsDispatchThreadEnable = false;
    public volatile boolean mIsPrivateEnable = false;
    public volatile boolean mIsGroupEnable = false;
    /**
     * IMChatroomManager reads this and returns -3 while it is false.
     */
    public volatile boolean mIsChatroomEnable = false;

    public volatile String mAppDeviceID;
    public volatile String mAppXAID;
    public volatile String mAppUserID;
    public volatile String mAppUserCountry;

    public String mHost;
    public String mIMQueryConfigURL;
    public String mIMQueryConfigURL_DEBUG;
    public String mIMQueryMonitorURL;
    public String mIMQueryMonitorURL_DEBUG;
    public String mIMQueryUploadTokenURL;
    public String mIMQueryUploadTokenURL_DEBUG;
    public String mIMNewQueryUploadTokenURL;
    public String mIMNewQueryUploadTokenURL_DEBUG;
    public String mIMUploadFileURL;
    public String mIMUploadFileURL_DEBUG;
    public String mIMNewQueryUploadReportURL;
    public String mIMNewQueryUploadReportURL_DEBUG;
    public String mIMQuerySessionListURL;
    public String mIMQuerySessionListURL_DEBUG;
    public String mIMQuerySessionMessageURL;
    public String mIMQuerySessionMessageURL_DEBUG;
    public String mIMQueryUnReadMessageURL;
    public String mIMQueryUnReadMessageURL_DEBUG;
    public String mIMUrlReplaceConfigURL;
    public String mIMUrlReplaceConfigURL_DEBUG;
    public String mLinkVPushReportURL;
    public String mLinkVPushReportURL_DEBUG;

    /** True until initialize has succeeded and while no user is logged in. */
    public boolean invalid() {
        // TextUtils.isEmpty treats null and an empty string alike, so a cleared user ID counts as
        // logged out.
        return !mIsInitialized || TextUtils.isEmpty(mAppUserID);
    }
}
