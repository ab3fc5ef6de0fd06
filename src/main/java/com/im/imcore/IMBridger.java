/*
 * Gathers the callback interfaces through which IMCore reaches the app, plus two report records.
 * These callbacks cover send results, incoming messages, connection and auth events, log-upload
 * filters and session queries. IMCore fills an IMReportConnState for every connection attempt and
 * for every lost connection, then hands it to the report listener. IMReportMessageState times one
 * request between begin and end and gives that same listener a flat map of strings. mEventListener
 * is one shared volatile slot that IMCore reads anew on each event, so it can be replaced from any
 * thread.
 */
package com.im.imcore;

import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The listener types through which the SDK reaches the app, and the report records it fills.
 */
public final class IMBridger {
    /** The module event listener set with LVIMSDK.setEventListener. */
    public static volatile IMModuleEventListener mEventListener = null;

    /**
     * Holds only types and one static field, so it is never instantiated.
     */
    private IMBridger() {}

    /**
     * IMCore calls this through Pending.answer: ecode is minus the server code on a refused ack
     * (403 gives ecode -403, rcode 403), and -100 when the connection drops or pending sends are
     * cleared.
     */
    public interface IMSendMessageListener {
        /** ecode is 0 when the server took the message; rcode is the server's code. */
        void onIMSendMessageCallback(int ecode, int rcode, String desc, IMMsg msg, Object lparam);
    }

    /**
     * IMCore fills the filter from the message: dbid cast to int, fromID, toID and requestID in
     * extendStr, extendBody and extendStr1, msgContent in extendBody1, and 0 for key, extend1,
     * sendranRet, extend2 and subSubType.
     */
    public interface IMReceiveMessageListener {
        /** Returning true drops the message before the handler sees it. */
        boolean onIMReceiveMessageFilter(int key, int extend1, int sendranRet, int dbid,
                                         String extendStr, String extendBody, String extendStr1,
                                         byte[] extendBody1, int cmdType, int subType,
                                         int extend2, int subSubType);

        /**
         * IMCore calls this only when the filter returned false, passing subType as stype, 0 as
         * subSubType, and isgrp 0 for private commands or 1 for any other; the returned int is not
         * used.
         */
        int onIMReceiveMessageHandler(String uid, IMMsg feMsg, int subSubType, int cmdType, int stype, int isgrp);

        void onIMMessageReaded(IMMsg feMsg);

        void onIMMessageReadedForStime(IMMsg feMsg);
    }

    public interface IMReportListener {
        /**
         * Called for each connect outcome (connstate 0, 1 or 2) and once more with connstate 3
         * when a live connection ends on its own.
         */
        void onIMReportConnectState(IMReportConnState state);

        /**
         * Receives the string map built by IMReportMessageState.end, including IMCore's monitor
         * retry keys.
         */
        void onIMReportMessageState(Map<String, String> params);
    }

    public interface IMModuleEventListener {
        /**
         * IMCore passes the server's answer code as both status and code, with isAuthFail true,
         * after it has dropped the token and server config.
         */
        void onIMAuthFailed(String userID, String token, int status, int code, boolean isAuthFail);

        /**
         * IMCore always passes type 0 and calls onIMConnected right after this.
         */
        void onIMAuthSucceed(String userID, String token, long type);

        void onIMConnected(Object userID);

        /**
         * Reached only through IMCore.disconnect(true) while a connection existed, not on logout.
         */
        void onIMLosted();

        void onIMTokenExpired(String userID, String token);

        void onIMUserKicked(String userID, int status);

        /** The core has no IM token for the logged-in user: fetch one and hand it to IMCore.setIMToken. */
        void onQueryIMToken();
    }

    public interface IMUploadLogFilterListener {
        /**
         * IMCore calls both filters with the same log path when the server sends an uploadlog
         * command; with no filter listener both maps are null.
         */
        Map<String, String> onIMUploadLogFilterDirectory(String path);

        Map<String, String> onIMUploadLogFilterFile(String filePath);
    }

    public interface IMQuerySessionListListener {
        void onIMQuerySessionListCallback(int code, int rcode, int status, JSONObject data);
    }

    public interface IMQuerySessionMessageListener {
        void onIMQuerySessionMessageCallback(int code, int rcode, int status, JSONObject data);
    }

    /** One connection attempt to the IM server. Times in milliseconds. */
    public static class IMReportConnState {
        /**
         * Wall-clock start of the attempt, taken before the address is resolved.
         */
        public long timestamp;
        public int conntype;        // 0: first connection, 1: reconnection
        public int connstate;       // 0: connected, 1: connect failed, 2: auth failed, 3: lost
        /**
         * Network type read from IMBaseHelper when the attempt starts.
         */
        public int nettype;
        public int netchangecount;
        public long netchangedelay;
        public int netchangetype;
        public String host;
        public String dnsip;
        public int port;
        /**
         * parse_delay covers address resolution, connect_delay the TCP connect, send_delay the
         * auth write, and recv_delay the wait for the auth answer. For example, full 120, parse
         * 10, connect 50 and send 5 give a recv_delay of 55.
         */
        public long parse_delay;
        public long connect_delay;
        public long send_delay;
        public long recv_delay;
        public long full_delay;
        /**
         * Taken from one process-wide counter shared by connect and loss reports, so numbers rise
         * from 1 across both kinds.
         */
        public int report_number;
        public String localDns;
        public int wifiStrengths;
        public int mobileStrengths;
    }

    /** Times one request: begin stamps the start, end hands the filled map to the report listener. */
    public static class IMReportMessageState {
        /**
         * Name and URL are only echoed as rname and rid; begin must run before end, since
         * mBeginTime stays 0 until then.
         */
        private String mName;
        private String mUrl;
        private long mBeginTime;

        public void begin(String name, String url) {
            mName = name;
            mUrl = url;
            mBeginTime = System.currentTimeMillis();
        }

        /**
         * @param httpCode  the HTTP or transport code
         * @param rcode     the server's result code
         * @param ecode     the SDK's error code
         * @param responded whether an answer arrived
         */
        public void end(int httpCode, int rcode, int ecode, boolean responded) {
            // With no report listener, end builds nothing and the timing is dropped.
            IMReportListener listener = LVIMSDK.sharedInstance().getReportListener();
            if (listener == null) {
                return;
            }
            long endTime = System.currentTimeMillis();
            Map<String, String> params = new HashMap<>();
            params.put("imtype", "http");
            // The "" + value form turns a null name, URL, app ID or user ID into the text "null"
            // rather than failing.
            params.put("rid", "" + mUrl);
            params.put("rname", "" + mName);
            params.put("appid", "" + IMBaseHelper.getInstance().getAppID());
            params.put("cuid", "" + LVIMSDK.sharedInstance().getUserID());
            params.put("action", responded ? "1" : "0");
            params.put("httpcode", "" + httpCode);
            params.put("atotal_request", "1");
            params.put("atotal_response", responded ? "1" : "0");
            // The success flag needs an answer, ecode 0 and rcode at least 0. For example,
            // responded with rcode -1 gives asuccessed 0 and afailed 1, while no answer at all
            // gives afailed_request 1 with both response flags 0.
            params.put("asuccessed_response", responded && ecode == 0 && rcode >= 0 ? "1" : "0");
            params.put("afailed_response", responded && (ecode != 0 || rcode < 0) ? "1" : "0");
            params.put("afailed_request", responded ? "0" : "1");
            // Merges a copy of the monitor retry keys (rswitch, rmax and the others) when a
            // monitor config was applied; it adds nothing otherwise.
            params.putAll(IMCore.getMonitorRetryParams());
            params.put("monitor_begin_time", "" + mBeginTime);
            params.put("monitor_end_time", "" + endTime);
            params.put("monitor_delay", "" + (endTime - mBeginTime));
            // One record covers a single attempt, so the first_* timings repeat the same begin,
            // end and delay.
            params.put("first_monitor_begin_time", "" + mBeginTime);
            params.put("first_monitor_end_time", "" + endTime);
            params.put("first_monitor_delay", "" + (endTime - mBeginTime));
            listener.onIMReportMessageState(params);
        }
    }
}
