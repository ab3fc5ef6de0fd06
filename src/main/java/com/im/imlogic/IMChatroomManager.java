/*
 * Sends the three room operations through one shared sequence of checks, then hands each one to
 * IMCore.sendRoomOperation under its operation name.
 */
package com.im.imlogic;

import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;

/**
 * Creates, joins and leaves chatrooms; each listener is answered when the server acknowledges.
 * Returns 0 once the request is on its way, -1 for an empty room id, -2 while not logged in, -3
 * while chatrooms are disabled, or the core's code when it cannot be sent.
 */
public class IMChatroomManager {
    private int operate(String op, String chatroomId, Object attach, IMBridger.IMSendMessageListener listener) {
        if (TextUtils.isEmpty(chatroomId)) {
            return -1;
        }
        // The checks run in this order: empty id, then login state, then the chatroom switch. So
        // an empty id gives -1 even while logged out.
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config.invalid()) {
            return -2;
        }
        if (!config.mIsChatroomEnable) {
            return -3;
        }
        // attach and listener are passed through unchanged; any other return value is the core's
        // own.
        return IMCore.sendRoomOperation(op, chatroomId, attach, listener);
    }

    public int createChatRoom(String chatroomId, Object attach, IMBridger.IMSendMessageListener listener) {
        return operate("create", chatroomId, attach, listener);
    }

    public int joinChatRoom(String chatroomId, Object attach, IMBridger.IMSendMessageListener listener) {
        return operate("join", chatroomId, attach, listener);
    }

    public int leaveChatRoom(String chatroomId, Object attach, IMBridger.IMSendMessageListener listener) {
        return operate("leave", chatroomId, attach, listener);
    }
}
