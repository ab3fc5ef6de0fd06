/*
 * Singleton listener for incoming IM messages: each handled IMMsg is turned into a map by
 * LMIMClient.msgToMap and passed to LMIMPluginCaller, while the filter always returns false and
 * read notifications do nothing.
 */
package com.lorbenix.lmim;

import com.im.imcore.IMBridger;
import com.im.imlogic.IMMsg;

import java.util.Map;

public final class LMIMDispatcher implements IMBridger.IMReceiveMessageListener {
    private static volatile LMIMDispatcher mSingleton = null;

    private LMIMDispatcher() {

    }

    public static LMIMDispatcher sharedInstance() {
        if (mSingleton == null) {
            synchronized (LMIMDispatcher.class) {
                if (mSingleton == null) {
                    mSingleton = new LMIMDispatcher();
                }
            }
        }
        return mSingleton;
    }

    public boolean onIMReceiveMessageFilter(int key, int extend1, int sendranRet, int dbid,
                                            String extendStr, String extendBody, String extendStr1,
                                            byte[] extendBody1, int cmdType, int subType,
                                            int extend2, int subSubType) {
        return false;
    }

    /**
     * Always returns 0; the uid and type arguments go unused because the map already carries
     * cmdType and subType.
     */
    public int onIMReceiveMessageHandler(String uid, IMMsg feMsg, int subSubType, int cmdType, int stype, int isgrp) {
        Map<String, Object> msg = LMIMClient.msgToMap(feMsg);
        LMIMPluginCaller.callMethodIMMessageReceived(msg);
        return 0;
    }

    public void onIMMessageReaded(IMMsg feMsg) {

    }

    public void onIMMessageReadedForStime(IMMsg feMsg) {

    }


}
