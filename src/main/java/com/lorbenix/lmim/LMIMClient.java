/*
 * Wraps the shared LVIMSDK instance for an app: init checks the configuration and sets up the SDK,
 * login stores the user's id and token, and the chatroom, group and private senders check their
 * arguments, build an IMMsg and pass it to the SDK, returning its result code. Static helpers turn
 * an IMMsg into a string-keyed map and back, coercing loosely typed values into ints, longs and
 * byte arrays; LMIMDispatcher uses msgToMap to hand received messages to LMIMPluginCaller. The
 * user token kept here is read by LMIMEventProcessor when it queries an IM token, and login and
 * the chatroom calls reset that processor's query backoff. login refuses to run until init has
 * succeeded, because it checks the stored Application.
 */
package com.lorbenix.lmim;

import android.app.Application;
import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMEnumDefine;
import com.im.imlogic.LVIMSDK;
import com.im.imlogic.LVPushContent;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class LMIMClient {
    /**
     * Created lazily by sharedInstance with double-checked locking; volatile so other threads only
     * see a fully constructed instance.
     */
    private static volatile LMIMClient mSingleton = null;
    /**
     * Static and set only after LVIMSDK.initialize returns 0, so a non-null value means init
     * succeeded; login returns -3 while it is null.
     */
    private static volatile Application mApplication = null;
    private volatile String mLoginUserId; //当前登录用户的ID
    /**
     * Read by LMIMEventProcessor as the user token it exchanges for an IM token; logout clears it.
     */
    private volatile String mLoginUserToken; //当前登录用户的TOKEN
    /**
     * Last chatroom created or joined; leaveChatroom clears it only when the ids match, and logout
     * always clears it.
     */
    private volatile String mLastChatroomId;

    private LMIMClient() {

    }

    /**
     * Returns null for a null or empty map. Numeric keys that are missing or of an unhandled type
     * default to 0 through objectToInt and objectToLong, text fields accept a String (stored as
     * UTF-8 bytes) or a byte[], and the id and path fields are cast straight to String, so any
     * other value there throws ClassCastException.
     */
    public static IMMsg mapToMsg(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return null;
        }

        IMMsg msg = new IMMsg();
        msg.origin = objectToInt(params.get("origin"), 0);
        msg.dbid = objectToLong(params.get("dbid"), 0);
        msg.isReaded = objectToInt(params.get("isReaded"), 0);
        msg.cmdType = objectToInt(params.get("cmdType"), 0);
        msg.subType = objectToInt(params.get("subType"), 0);
        msg.fromID = (String) params.get("fromId");
        msg.toID = (String) params.get("toId");
        msg.msgContent = toByteArray(params.get("msgContent"));
        msg.extend1 = toByteArray(params.get("extend1"));
        msg.extend2 = toByteArray(params.get("extend2"));
        msg.extend3 = toByteArray(params.get("extend3"));
        msg.extend4 = toByteArray(params.get("extend4"));
        msg.extend5 = toByteArray(params.get("extend5"));
        msg.extend6 = toByteArray(params.get("extend6"));
        msg.extend7 = toByteArray(params.get("extend7"));
        msg.extend8 = toByteArray(params.get("extend8"));
        msg.extend9 = toByteArray(params.get("extend9"));
        msg.cmsgid = objectToLong(params.get("cmsgid"), 0);
        msg.smsgid = objectToLong(params.get("smsgid"), 0);
        msg.sequence = objectToLong(params.get("sequence"), 0);
        msg.ctime = objectToLong(params.get("ctime"), 0);
        msg.stime = objectToLong(params.get("stime"), 0);
        msg.requestID = (String) params.get("requestID");
        msg.pushTitle = toByteArray(params.get("pushTitle"));
        msg.tempLocalPath = (String) params.get("tempLocalPath");

        // The send state travels as an int and is mapped back to the enum here; for example a map
        // holding the string "2" parses to 2 before the lookup.
        int state = objectToInt(params.get("sendState"), 0);
        msg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.getEnumByValue(state);
        return msg;
    }

    /**
     * Mirrors mapToMsg key for key; byte fields stay byte[], so reading the map back takes the
     * byte[] branch of toByteArray. msg and its send_state must be non-null, since both are
     * dereferenced.
     */
    public static Map<String, Object> msgToMap(IMMsg msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("origin", msg.origin);
        params.put("dbid", msg.dbid);
        params.put("isReaded", msg.isReaded);
        params.put("cmdType", msg.cmdType);
        params.put("subType", msg.subType);
        params.put("fromId", msg.fromID);
        params.put("toId", msg.toID);
        params.put("msgContent", msg.msgContent);
        params.put("extend1", msg.extend1);
        params.put("extend2", msg.extend2);
        params.put("extend3", msg.extend3);
        params.put("extend4", msg.extend4);
        params.put("extend5", msg.extend5);
        params.put("extend6", msg.extend6);
        params.put("extend7", msg.extend7);
        params.put("extend8", msg.extend8);
        params.put("extend9", msg.extend9);
        params.put("cmsgid", msg.cmsgid);
        params.put("smsgid", msg.smsgid);
        params.put("sequence", msg.sequence);
        params.put("ctime", msg.ctime);
        params.put("stime", msg.stime);
        params.put("requestID", msg.requestID);
        params.put("pushTitle", msg.pushTitle);
        params.put("tempLocalPath", msg.tempLocalPath);
        // Stored as the enum's int value so mapToMsg can restore it through getEnumByValue.
        params.put("sendState", msg.send_state.value());
        return params;
    }

    /**
     * Handles Integer, Short, Byte and decimal strings; a Long, Double or any other type gives def
     * rather than being narrowed, and a non-numeric string throws NumberFormatException. Example:
     * "42" gives 42, while 42L gives def.
     */
    public static int objectToInt(Object object, int def) {
        if (object instanceof Integer) {
            return (Integer) object;
        } else if (object instanceof Short) {
            return (Short) object;
        } else if (object instanceof Byte) {
            return (Byte) object;
        } else if (object instanceof String) {
            return Integer.parseInt((String) object);
        }
        return def;
    }

    /**
     * Like objectToInt but also takes Long, and def is widened from int; for example Integer 7
     * gives 7L and "9000000000" gives 9000000000L.
     */
    public static long objectToLong(Object object, int def) {
        if (object instanceof Long) {
            return (Long) object;
        } else if (object instanceof Integer) {
            return (Integer) object;
        } else if (object instanceof Short) {
            return (Short) object;
        } else if (object instanceof Byte) {
            return (Byte) object;
        } else if (object instanceof String) {
            return Long.parseLong((String) object);
        }
        return def;
    }

    public static LMIMClient sharedInstance() {
        if (mSingleton == null) {
            synchronized (LMIMClient.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from creating two instances.
                if (mSingleton == null) {
                    mSingleton = new LMIMClient();
                }
            }
        }
        return mSingleton;
    }

    /**
     * A String becomes its UTF-8 bytes, a byte[] is returned as the same array, and any other
     * type, null included, gives null.
     */
    public static byte[] toByteArray(Object object) {
        byte[] bytes = null;
        if (object instanceof String) {
            bytes = ((String) object).getBytes(StandardCharsets.UTF_8);
        } else if (object instanceof byte[]) {
            bytes = (byte[]) object;
        }
        return bytes;
    }

    public int createChatroom(String chatroomId, Object attach, IMBridger.IMSendMessageListener listener) {
        // Resetting the backoff here lets a token query run without waiting out earlier failures.
        LMIMEventProcessor.sharedInstance().clearQueryState();
        mLastChatroomId = chatroomId;
        return LVIMSDK.sharedInstance().getChatroomManager().createChatRoom(chatroomId, attach, listener);
    }

    /**
     * get current Application context
     */
    public Application getApplication() {
        return mApplication;
    }

    /**
     * 获取当前用户的token，系统内部使用
     */
    public String getLoginUserToken() {
        return mLoginUserToken;
    }

    /**
     * @param application               当前Application
     * @param appDeviceID               设备标识，为空时使用ANDROID_ID
     * @param appID                     appID
     * @param appKEY                    appKEY
     * @param debugServerHostName       debug模式下的服务器地址
     * @param releaseServerHostName     release模式下的服务器地址
     * @param isDebugMode               debug模式或者release模式
     */
    public int init(Application application, String appDeviceID, String appID,
                    String appKEY, String debugServerHostName, String releaseServerHostName, boolean isDebugMode) {
        // Result codes: -1 no application, -2 empty appID, -3 empty appKEY, -4 empty release host;
        // any other non-zero value comes from LVIMSDK.initialize.
        if (application == null) {
            return -1;
        }
        if (TextUtils.isEmpty(appID)) {
            return -2;
        }
        if (TextUtils.isEmpty(appKEY)) {
            return -3;
        }
        if (TextUtils.isEmpty(releaseServerHostName)) {
            return -4;
        }
        if (TextUtils.isEmpty(debugServerHostName)) {
            // An empty debug host falls back to the release host, so debug mode always has a
            // server.
            debugServerHostName = releaseServerHostName;
        }

        LVIMSDK.sharedInstance().getConfig().mIsDispatchThreadEnable = true;
        if (TextUtils.isEmpty(appDeviceID)) {
            // With no device id given, ANDROID_ID from LMIMDevice is used, and the same value
            // becomes both the XAID and the device id.
            appDeviceID = LMIMDevice.getAndroidId(application);
        }
        LVIMSDK.sharedInstance().setAppXAID(appDeviceID);
        LVIMSDK.sharedInstance().setAppDeviceID(appDeviceID);
        LVIMSDK.sharedInstance().setChatroomEnableState(true);
        LVIMSDK.sharedInstance().setPrivateEnableState(true);
        LVIMSDK.sharedInstance().setGroupEnableState(true);
        LVIMSDK.sharedInstance().setDebugEnableState(isDebugMode);
        // The SDK's own debug state, set just above, picks the host and log visibility; for
        // example isDebugMode true selects the debug host with logs shown.
        if (LVIMSDK.sharedInstance().isDebugMode()) {
            LVIMSDK.sharedInstance().setHost(debugServerHostName);
            LVIMSDK.sharedInstance().setLogVisibleState(true);
        } else {
            LVIMSDK.sharedInstance().setHost(releaseServerHostName);
            LVIMSDK.sharedInstance().setLogVisibleState(false);
        }
        IMBaseHelper.getInstance().setIMAppIDKey(appID, appKEY, appKEY);
        LVIMSDK.sharedInstance().setReportListener(LMIMReporter.sharedInstance());

        // 初始化
        int result = LVIMSDK.sharedInstance().initialize(application);
        if (result != 0) {
            return result;
        }
        // Stored only after a successful initialize, so after a failed init login keeps returning
        // -3 until a later init succeeds.
        mApplication = application;
        return 0;
    }

    public int joinChatroom(String chatroomId, Object attach, IMBridger.IMSendMessageListener listener) {
        LMIMEventProcessor.sharedInstance().clearQueryState();
        mLastChatroomId = chatroomId;
        return LVIMSDK.sharedInstance().getChatroomManager().joinChatRoom(chatroomId, attach, listener);
    }

    public int leaveChatroom(String chatroomId, Object attach, IMBridger.IMSendMessageListener listener) {
        LMIMEventProcessor.sharedInstance().clearQueryState();
        // Leaving a room other than the remembered one keeps mLastChatroomId.
        if (mLastChatroomId != null && chatroomId != null && mLastChatroomId.contentEquals(chatroomId)) {
            mLastChatroomId = null;
        }
        return LVIMSDK.sharedInstance().getChatroomManager().leaveChatRoom(chatroomId, attach, listener);
    }

    public int login(String uid, String userToken, String attach) {
        // Result codes: -1 empty uid, -2 empty token, -3 init not yet successful; otherwise the
        // SDK's login result.
        if (TextUtils.isEmpty(uid)) {
            return -1;
        }
        if (TextUtils.isEmpty(userToken)) {
            return -2;
        }
        if (mApplication == null) {
            return -3;
        }
        // Id and token are stored before the SDK login starts so that a token query triggered by
        // the login can already read them.
        LMIMEventProcessor.sharedInstance().clearQueryState();
        mLoginUserId = uid;
        mLoginUserToken = userToken;
        return LVIMSDK.sharedInstance().login(uid, attach, LVIMEnumDefine.LVIM_LOGIN_TYPE_AUTO);
    }

    public int logout() {
        // Local state is cleared first, and the cached IM token is removed after the SDK logout
        // whatever its result, so the next token query goes to the server.
        mLoginUserId = null;
        mLoginUserToken = null;
        mLastChatroomId = null;
        int result = LVIMSDK.sharedInstance().logout();
        LMIMFastStore.sharedInstance().removeIMTokenCache();
        return result;
    }

    public int sendChatroomMessage(String from, String toId,
                                   String content, IMBridger.IMSendMessageListener listener) {
        // Result codes: -1 empty sender, -2 empty target, -3 empty content, -4 build or validation
        // failure; otherwise the SDK result.
        if (from == null || from.isEmpty()) {
            return -1;
        }
        if (toId == null || toId.isEmpty()) {
            return -2;
        }
        if (content == null || content.length() <= 0) {
            return -3;
        }

        //构造消息
        IMMsg msg = IMMsg.buildChatRoomMessage(IMMsg.generateLocalMsgID(), from, toId, content);
        // The chatroom builder's result is checked for both null and its own validity rule before
        // sending.
        if (msg == null || msg.isValidChatroomMessage() == false) {
            return -4;
        }

        // 发送
        LVIMSDK imSDK = LVIMSDK.sharedInstance();
        int result = imSDK.sendMessage(msg, null, listener);
        if (result != 0) {
            return result;
        }
        return 0;
    }

    /**
     * 发送群组消息
     *
     * @param subType        消息二级类型
     * @param from           发送者
     * @param toId           接收者（群ID）
     * @param content        消息内容
     * @param pushTitle      推送的标题
     * @param pushContent    推送的内容
     * @param customDataJson 自定义json数据
     * @param extend5        扩展字段
     * @param listener       结果监听
     * @return 0：成功  其他：失败
     */
    public int sendGroupMessage(int subType, String from, String toId, String content,
                                String pushTitle, String pushContent, String customDataJson,
                                byte[] extend5, IMBridger.IMSendMessageListener listener) {
        // subType must lie in 0..8 inclusive, so 9 returns -1; the remaining codes run -2 to -5
        // for sender, target, content and build failures.
        if (subType < 0 || subType > 8) {
            return -1;
        }
        if (from == null || from.isEmpty()) {
            return -2;
        }
        if (toId == null || toId.isEmpty()) {
            return -3;
        }
        if (content == null || content.isEmpty()) {
            return -4;
        }

        //构造消息
        LVPushContent pushContentObject = new LVPushContent();
        pushContentObject.setBody(pushContent);
        pushContentObject.setTitle(pushTitle);
        // The group push carries an empty extra string; the private sender sets no extra at all.
        pushContentObject.setExtra("");
        IMMsg msg = IMMsg.buildGroupMessage(IMMsg.generateLocalMsgID(), subType, from, toId,
                content, pushContentObject, customDataJson, extend5);
        if (msg == null || msg.isValidGroupMessage() == false) {
            return -5;
        }

        //设置推送 title
        msg.setPushTitle(pushTitle);
        msg.setPushContent(pushContent);

        // 发送
        LVIMSDK imSDK = LVIMSDK.sharedInstance();
        int result = imSDK.sendMessage(msg, null, listener);
        if (result != 0) {
            return result;
        }
        return 0;
    }

    /**
     * Passes straight to the SDK with no checks; override is forwarded as given, whereas the typed
     * senders always pass null.
     */
    public int sendMessage(IMMsg msg, Object override, IMBridger.IMSendMessageListener listener) {
        return LVIMSDK.sharedInstance().sendMessage(msg, override, listener);
    }

    /**
     * 发送单聊消息
     *
     * @param subType        消息二级类型
     * @param from           发送者
     * @param toId           接收者
     * @param content        消息内容
     * @param pushTitle      推送的标题
     * @param pushContent    推送的内容
     * @param customDataJson 自定义json数据
     * @param extend5        扩展字段
     * @param extend6        扩展字段
     * @param extend7        扩展字段
     * @param listener       结果监听
     * @return 0：成功  其他：失败
     */
    public int sendPrivateMessage(int subType, String from, String toId, String content,
                                  String pushTitle, String pushContent, String customDataJson,
                                  byte[] extend5, String extend6, String extend7,
                                  IMBridger.IMSendMessageListener listener) {
        // Private messages allow subType 0..3 only, so 4 returns -1; the other codes match
        // sendGroupMessage.
        if (subType < 0 || subType > 3) {
            return -1;
        }
        if (from == null || from.isEmpty()) {
            return -2;
        }
        if (toId == null || toId.isEmpty()) {
            return -3;
        }
        if (content == null || content.isEmpty()) {
            return -4;
        }

        //构造消息
        LVPushContent pushContentObject = new LVPushContent();
        pushContentObject.setBody(pushContent);
        pushContentObject.setTitle(pushTitle);
        IMMsg msg = IMMsg.buildPrivateMessage(IMMsg.generateLocalMsgID(), subType,
                from, toId, content, pushContentObject, customDataJson, extend5, extend6, extend7);
        if (msg == null || msg.isValidPrivateMessage() == false) {
            return -5;
        }

        //设置推送 title
        msg.setPushTitle(pushTitle);
        msg.setPushContent(pushContent);

        // 发送
        int result = LVIMSDK.sharedInstance().sendMessage(msg, null, listener);
        if (result != 0) {
            return result;
        }
        return 0;
    }
}
