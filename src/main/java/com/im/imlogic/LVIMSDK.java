/*
 * Keeps one shared IMConfig and the SDK's listeners in a lazily created singleton, and checks
 * every public call before handing work to IMCore. The calls must come in order: setHost, then
 * initialize, then login, then sendMessage. initialize refuses while no host is set, login refuses
 * before initialize, and sendMessage returns -2 while the config reports itself invalid. Setters
 * only write config fields or listener slots, so they take effect on the next call that reads
 * them. The application, app ID and key live in IMBaseHelper; the user ID and country live in
 * IMConfig.
 */
package com.im.imlogic;

import android.app.Application;
import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imlogic.utils.LvImLogs;

/**
 * The SDK's entry point: settings, listeners, login and sending.
 */
public final class LVIMSDK {
    /**
     * volatile makes the double-checked locking in sharedInstance publish a fully built instance,
     * and the lock is taken only while the field is still null.
     */
    private static volatile LVIMSDK mSingleton = null;

    /**
     * Created once per singleton and handed out by reference, so the setters here and readers such
     * as IMUrlConfig share the same fields.
     */
    private final IMConfig mConfig = new IMConfig();
    private final IMChatroomManager mChatroomManager = new IMChatroomManager();
    /**
     * The listener slots are volatile, so a listener set on one thread is seen by callbacks on
     * another; setting null clears a slot.
     */
    private volatile IMBridger.IMReceiveMessageListener mReceiveListener;
    private volatile IMBridger.IMReportListener mReportListener;
    private volatile IMBridger.IMUploadLogFilterListener mUploadLogFilterListener;

    private LVIMSDK() {}

    public static LVIMSDK sharedInstance() {
        if (mSingleton == null) {
            synchronized (LVIMSDK.class) {
                if (mSingleton == null) {
                    mSingleton = new LVIMSDK();
                }
            }
        }
        return mSingleton;
    }

    public IMConfig getConfig() {
        return mConfig;
    }

    public IMChatroomManager getChatroomManager() {
        return mChatroomManager;
    }

    public Application getApplication() {
        return IMBaseHelper.getInstance().getApplication();
    }

    public String getAppID() {
        return IMBaseHelper.getInstance().getAppID();
    }

    public String getAppKEY() {
        return IMBaseHelper.getInstance().getAppKEY();
    }

    /**
     * Null before the first login and again after logout.
     */
    public String getUserID() {
        return mConfig.mAppUserID;
    }

    public void setAppXAID(String xaid) {
        mConfig.mAppXAID = xaid;
    }

    public void setAppDeviceID(String deviceID) {
        mConfig.mAppDeviceID = deviceID;
    }

    public void setPrivateEnableState(boolean enable) {
        mConfig.mIsPrivateEnable = enable;
    }

    public void setGroupEnableState(boolean enable) {
        mConfig.mIsGroupEnable = enable;
    }

    public void setChatroomEnableState(boolean enable) {
        mConfig.mIsChatroomEnable = enable;
    }

    public void setDebugEnableState(boolean enable) {
        mConfig.mIsDebugMode = enable;
    }

    public boolean isDebugMode() {
        return mConfig.mIsDebugMode;
    }

    public void setLogVisibleState(boolean visible) {
        LvImLogs.setLogVisibleState(visible);
    }

    /** Points every server URL, plain and debug, at base, a URL with its scheme such as http://127.0.0.1:8080. */
    public void setHost(String base) {
        if (TextUtils.isEmpty(base)) {
            return;
        }
        // Trailing slashes are stripped so the paths below join with exactly one slash: a base
        // ending in "//" loses both before "/im/config" is appended.
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        IMConfig c = mConfig;
        c.mHost = base;
        // The plain and debug URLs of each pair get the same value, so after setHost the debug
        // switch no longer changes which server is used.
        c.mIMQueryConfigURL = c.mIMQueryConfigURL_DEBUG = base + "/im/config";
        c.mIMQueryMonitorURL = c.mIMQueryMonitorURL_DEBUG = base + "/im/monitor";
        c.mIMQuerySessionListURL = c.mIMQuerySessionListURL_DEBUG = base + "/im/session/list";
        c.mIMQuerySessionMessageURL = c.mIMQuerySessionMessageURL_DEBUG = base + "/im/session/message";
        c.mIMQueryUnReadMessageURL = c.mIMQueryUnReadMessageURL_DEBUG = base + "/im/message/unread";
        c.mIMQueryUploadTokenURL = c.mIMQueryUploadTokenURL_DEBUG = base + "/im/upload/token";
        c.mIMNewQueryUploadTokenURL = c.mIMNewQueryUploadTokenURL_DEBUG = base + "/im/v2/upload/token";
        c.mIMUploadFileURL = c.mIMUploadFileURL_DEBUG = base + "/im/upload/file";
        c.mIMNewQueryUploadReportURL = c.mIMNewQueryUploadReportURL_DEBUG = base + "/im/v2/upload/report";
        c.mIMUrlReplaceConfigURL = c.mIMUrlReplaceConfigURL_DEBUG = base + "/im/urlreplace";
        c.mLinkVPushReportURL = c.mLinkVPushReportURL_DEBUG = base + "/push/report";
    }

    public void setGlobalReceiveMessageListener(IMBridger.IMReceiveMessageListener listener) {
        mReceiveListener = listener;
    }

    public IMBridger.IMReceiveMessageListener getGlobalReceiveMessageListener() {
        return mReceiveListener;
    }

    public void setEventListener(IMBridger.IMModuleEventListener listener) {
        // Unlike the other listeners, this one is stored in a static field of IMBridger rather
        // than on this instance.
        IMBridger.mEventListener = listener;
    }

    public void setReportListener(IMBridger.IMReportListener listener) {
        mReportListener = listener;
    }

    public IMBridger.IMReportListener getReportListener() {
        return mReportListener;
    }

    public void setUploadLogFilterListener(IMBridger.IMUploadLogFilterListener listener) {
        mUploadLogFilterListener = listener;
    }

    public IMBridger.IMUploadLogFilterListener getUploadLogFilterListener() {
        return mUploadLogFilterListener;
    }

    /** 0 on success, -1 for a null application, -2 while no host is set. */
    public int initialize(Application application) {
        if (application == null) {
            return -1;
        }
        // The host check comes before the application is stored, so a failed call leaves
        // IMBaseHelper untouched.
        if (TextUtils.isEmpty(mConfig.mHost)) {
            return -2;
        }
        IMBaseHelper.getInstance().setApplication(application);
        mConfig.mIsInitialized = true;
        return 0;
    }

    /** Logs uid in; the login goes on in the background. -1 for an empty uid, -2 before initialize. */
    public int login(String uid, String attach, int type) {
        if (TextUtils.isEmpty(uid)) {
            return -1;
        }
        if (!mConfig.mIsInitialized) {
            return -2;
        }
        // A different uid ends the old session before the new one starts, while logging in again
        // with the same uid skips the logout. The first login, made while no user is set, also
        // logs out.
        if (!uid.equals(mConfig.mAppUserID)) {
            IMCore.logout();
        }
        mConfig.mAppUserID = uid;
        // attach is stored as the user's country.
        mConfig.mAppUserCountry = attach;
        // A return of 0 only means IMCore.login was started.
        IMCore.login();
        return 0;
    }

    /** Disconnects and clears the user. */
    public int logout() {
        // Always returns 0, and clears the fields after IMCore.logout whether or not anyone was
        // logged in.
        IMCore.logout();
        mConfig.mAppUserID = null;
        mConfig.mAppUserCountry = null;
        return 0;
    }

    /**
     * 0 once the message is on its way; -1 for no message, -2 while not logged in, -3 for an
     * invalid message, -4 when its kind is disabled, -5 without a connection.
     */
    public int sendMessage(IMMsg msg, Object override, IMBridger.IMSendMessageListener listener) {
        if (msg == null) {
            return -1;
        }
        if (mConfig.invalid()) {
            return -2;
        }
        // Validity is tested before the enable flag, so an invalid message of a disabled kind
        // returns -3, not -4; an unknown cmdType also returns -3.
        boolean valid;
        boolean enabled;
        switch (msg.cmdType) {
            case IMMsg.IM_MSG_CMD_TYPE_PRIVATE:
                valid = msg.isValidPrivateMessage();
                enabled = mConfig.mIsPrivateEnable;
                break;
            case IMMsg.IM_MSG_CMD_TYPE_GROUP:
                valid = msg.isValidGroupMessage();
                enabled = mConfig.mIsGroupEnable;
                break;
            case IMMsg.IM_MSG_CMD_TYPE_CHATROOM:
                valid = msg.isValidChatroomMessage();
                enabled = mConfig.mIsChatroomEnable;
                break;
            default:
                valid = false;
                enabled = false;
        }
        if (!valid) {
            return -3;
        }
        if (!enabled) {
            return -4;
        }
        // The return value of IMCore.sendMessage is passed through unchanged.
        return IMCore.sendMessage(msg, override, listener);
    }
}
