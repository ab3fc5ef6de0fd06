/*
 * Models a message as public fields plus static builders for the three routing kinds. build fills
 * the common fields, and each public builder adds the extras of its kind. Text is stored as UTF-8
 * bytes, and null stays null. The isValid checks require a matching cmdType, both ids and a
 * non-empty body. Local message ids come from one counter shared by the whole process.
 */
package com.im.imlogic;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One IM message. The text travels in msgContent; the builders keep the custom JSON in extend1,
 * the push title and body in pushTitle and pushContent, and extend5..extend7 as given.
 */
public class IMMsg {
    // cmdType of each kind of message; the server routes on it
    public static final int IM_MSG_CMD_TYPE_PRIVATE  = 1;
    public static final int IM_MSG_CMD_TYPE_GROUP    = 2;
    public static final int IM_MSG_CMD_TYPE_CHATROOM = 3;

    /**
     * value and getEnumByValue convert between a state and its int, e.g. 2 gives SUCCESSED.
     */
    public enum LVIM_MESSAGE_SEND_STATE {
        LVIM_MESSAGE_SEND_STATE_NONE(0),
        LVIM_MESSAGE_SEND_STATE_SENDING(1),
        LVIM_MESSAGE_SEND_STATE_SUCCESSED(2),
        LVIM_MESSAGE_SEND_STATE_FAILED(3);

        private final int mValue;

        LVIM_MESSAGE_SEND_STATE(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        /** An unknown value gives the NONE state. */
        public static LVIM_MESSAGE_SEND_STATE getEnumByValue(int value) {
            for (LVIM_MESSAGE_SEND_STATE state : values()) {
                if (state.mValue == value) {
                    return state;
                }
            }
            // For example, 7 or -1 gives NONE, so an unexpected value never throws.
            return LVIM_MESSAGE_SEND_STATE_NONE;
        }
    }

    /**
     * A process started at t milliseconds hands out t*1000+1, t*1000+2 and so on, so a run started
     * even one millisecond later begins 1000 higher.
     */
    private static final AtomicLong mLocalMsgID = new AtomicLong(System.currentTimeMillis() * 1000);

    public int origin;          // 0: made here, 1: received
    public long dbid;
    public int isReaded;
    public int cmdType;
    public int subType;
    public String fromID;
    public String toID;
    public byte[] msgContent;
    public byte[] extend1;
    public byte[] extend2;
    public byte[] extend3;
    public byte[] extend4;
    public byte[] extend5;
    public byte[] extend6;
    public byte[] extend7;
    public byte[] extend8;
    public byte[] extend9;
    public long cmsgid;
    public long smsgid;
    public long sequence;
    public long ctime;
    public long stime;
    public String requestID;
    public byte[] pushTitle;
    public byte[] pushContent;
    public String tempLocalPath;
    /**
     * A new message starts in NONE; nothing in this class changes the state afterwards.
     */
    public LVIM_MESSAGE_SEND_STATE send_state = LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SEND_STATE_NONE;

    /** Unique within the process and increasing. */
    public static long generateLocalMsgID() {
        return mLocalMsgID.incrementAndGet();
    }

    private static byte[] bytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * cmsgid is the id the caller passes; no id is generated here.
     */
    private static IMMsg build(long localMsgID, int cmdType, int subType, String from, String to,
                               String content, LVPushContent push, String customDataJson) {
        IMMsg msg = new IMMsg();
        msg.cmsgid = localMsgID;
        msg.cmdType = cmdType;
        msg.subType = subType;
        msg.fromID = from;
        msg.toID = to;
        msg.msgContent = bytes(content);
        // customDataJson is stored as raw UTF-8 bytes and is neither parsed nor checked.
        msg.extend1 = bytes(customDataJson);
        // Without a push, the title and body stay null.
        if (push != null) {
            msg.setPushTitle(push.getTitle());
            msg.setPushContent(push.getBody());
        }
        msg.ctime = System.currentTimeMillis();
        return msg;
    }

    public static IMMsg buildPrivateMessage(long localMsgID, int subType, String from, String to,
                                            String content, LVPushContent push, String customDataJson,
                                            byte[] extend5, String extend6, String extend7) {
        IMMsg msg = build(localMsgID, IM_MSG_CMD_TYPE_PRIVATE, subType, from, to, content, push, customDataJson);
        // extend5 keeps the same array reference, while extend6 and extend7 are UTF-8 encoded from
        // strings.
        msg.extend5 = extend5;
        msg.extend6 = bytes(extend6);
        msg.extend7 = bytes(extend7);
        return msg;
    }

    public static IMMsg buildGroupMessage(long localMsgID, int subType, String from, String to,
                                          String content, LVPushContent push, String customDataJson,
                                          byte[] extend5) {
        IMMsg msg = build(localMsgID, IM_MSG_CMD_TYPE_GROUP, subType, from, to, content, push, customDataJson);
        msg.extend5 = extend5;
        return msg;
    }

    public static IMMsg buildChatRoomMessage(long localMsgID, String from, String to, String content) {
        // A chatroom message always has subType 0 and carries no push or custom data.
        return build(localMsgID, IM_MSG_CMD_TYPE_CHATROOM, 0, from, to, content, null, null);
    }

    public void setPushTitle(String title) {
        pushTitle = bytes(title);
    }

    public void setPushContent(String content) {
        pushContent = bytes(content);
    }

    private boolean isValidMessage(int type) {
        // An empty body fails, so a message built with content "" is invalid even though bytes
        // gives a zero-length array.
        return cmdType == type && !TextUtils.isEmpty(fromID) && !TextUtils.isEmpty(toID)
                && msgContent != null && msgContent.length > 0;
    }

    public boolean isValidPrivateMessage() {
        return isValidMessage(IM_MSG_CMD_TYPE_PRIVATE);
    }

    public boolean isValidGroupMessage() {
        return isValidMessage(IM_MSG_CMD_TYPE_GROUP);
    }

    public boolean isValidChatroomMessage() {
        return isValidMessage(IM_MSG_CMD_TYPE_CHATROOM);
    }
}
