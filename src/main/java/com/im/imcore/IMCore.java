/*
 * Keeps per-uid IM tokens and the server and monitor configs in static state, and drives login as
 * a chain on one worker thread. Each step needs a token, then a server config, and then connects;
 * it asks the app or IMBaseHelper for whatever is missing and tries again after RETRY_DELAY.
 * connect authenticates over a socket that carries one JSON object per line and publishes a
 * Connection. Its reader thread matches ack and roomack replies to pending entries by cmsgid or
 * room seq, delivers incoming messages and runs log-upload commands. App callbacks go through
 * dispatch. disconnect, logout and clearCache fail every pending entry, so each listener hears
 * back once. step does nothing until login sets mOnline.
 */
package com.im.imcore;

import android.text.TextUtils;

import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMConfig;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMSDK;
import com.im.imlogic.utils.LvImLogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's core: IM tokens per uid, the server and monitor configs, the log, and the connection
 * to the IM server (one JSON object a line: auth, msg/ack, room/roomack, uploadlog).
 */
public final class IMCore {
    /**
     * Milliseconds before step runs again after a missing token or config, a failed connect, an
     * auth refusal or a lost connection.
     */
    private static final long RETRY_DELAY = 2000;
    /**
     * Used for the TCP connect and for the wait on the auth reply; the read timeout is lifted once
     * auth succeeds.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    /**
     * Only these keys are copied out of a monitor config's data object.
     */
    private static final List<String> MONITOR_RETRY_KEYS = Arrays.asList("rswitch", "rpolicy", "rinterval", "rmsginterval", "rmax", "rclear");
    /**
     * Local-only IMMsg fields, never written to or read from the wire by msgToJson and
     * msgFromJson.
     */
    private static final List<String> LOCAL_MSG_FIELDS = Arrays.asList("origin", "dbid", "isReaded", "tempLocalPath", "send_state");

    /**
     * Keyed by uid; an auth refusal removes that uid's token so the next step asks for a new one.
     */
    private static final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> mMonitorRetryParams = new ConcurrentHashMap<>();
    /**
     * Keyed by cmsgid. An entry is removed exactly once: by its ack, by failPending, or by
     * sendMessage when the write fails.
     */
    private static final Map<Long, Pending> mPendingSends = new ConcurrentHashMap<>();
    private static final Map<Integer, Pending> mPendingRooms = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first room operation gets seq 1.
     */
    private static final AtomicInteger mRoomSeq = new AtomicInteger(0);
    private static final AtomicInteger mReportNumber = new AtomicInteger(0);
    /**
     * One thread, so step and connect never run at the same time; connect blocks it for up to the
     * connect and read timeouts.
     */
    private static final ScheduledExecutorService mWorker = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "im-core"));
    /**
     * One thread keeps app callbacks in the order they were raised when dispatching is enabled.
     */
    private static final ExecutorService mDispatcher = Executors.newSingleThreadExecutor(r -> daemon(r, "im-dispatch"));

    private static volatile String mServerConfig;
    private static volatile String mMonitorConfig;
    /**
     * Non-null only between a successful auth and disconnect; step, sendMessage and isConnected
     * all key off it.
     */
    private static volatile Connection mConnection;
    /**
     * Gates step: once logout clears it, scheduled retries return at once and the chain stops.
     */
    private static volatile boolean mOnline = false;
    /**
     * Picks conntype 0 or 1 in connect reports; login resets it, so a fresh login reports a first
     * connection.
     */
    private static volatile boolean mEverConnected = false;
    /**
     * Read and written only under the IMCore.class lock in retryLater.
     */
    private static ScheduledFuture<?> mRetry;

    private IMCore() {}

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /**
     * One outstanding send (mMsg set) or room operation (mMsg null), with the caller's param and
     * listener.
     */
    private static final class Pending {
        final IMMsg mMsg;
        final Object mParam;
        final IMBridger.IMSendMessageListener mListener;

        Pending(IMMsg msg, Object param, IMBridger.IMSendMessageListener listener) {
            mMsg = msg;
            mParam = param;
            mListener = listener;
        }

        /**
         * Sets send_state before dispatching, so the listener sees the final state; any non-zero
         * ecode marks the message failed.
         */
        void answer(int ecode, int rcode, String desc) {
            if (mMsg != null) {
                mMsg.send_state = ecode == 0 ? IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SEND_STATE_SUCCESSED
                        : IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SEND_STATE_FAILED;
            }
            if (mListener != null) {
                dispatch(() -> mListener.onIMSendMessageCallback(ecode, rcode, desc, mMsg, mParam));
            }
        }
    }

    // ---- tokens and configs ----

    public static String getIMToken(String uid) {
        // A null uid returns null instead of reaching ConcurrentHashMap, which rejects null keys.
        return uid == null ? null : mTokens.get(uid);
    }

    /** Keeps the IM token of uid; for the logged-in user the login goes on with it. */
    public static void setIMToken(String uid, String token) {
        // Empty values are ignored, so an empty token can never replace a stored one.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
            return;
        }
        mTokens.put(uid, token);
        // Only the logged-in user's token resumes the chain; tokens for other uids are just
        // stored.
        if (uid.equals(LVIMSDK.sharedInstance().getUserID())) {
            mWorker.execute(IMCore::step);
        }
    }

    /** The JSON that names the IM server ({"imHost": ..., "imPort": N}); null clears it. */
    public static void setIMServerConfig(String config) {
        mServerConfig = config;
        // A non-null config wakes step, which connects at once if a token is present; null only
        // clears the config.
        if (config != null) {
            mWorker.execute(IMCore::step);
        }
    }

    public static void setIMMonitorConfig(String config) {
        mMonitorConfig = config;
    }

    public static String getIMMonitorConfig() {
        return mMonitorConfig;
    }

    /** Takes the retry parameters from a monitor config answer; 0 when it was usable. */
    public static int applyMessageMonitorConfig(String content) {
        // Returns -1 for empty input, -2 for text that is not JSON, -3 when status is not 200 or
        // data is missing, and 0 otherwise. For example, {"status":200,"data":{"rmax":3}} stores
        // rmax as "3".
        if (TextUtils.isEmpty(content)) {
            return -1;
        }
        try {
            JSONObject answer = new JSONObject(content);
            JSONObject data = answer.optJSONObject("data");
            if (answer.optInt("status") != 200 || data == null) {
                return -3;
            }
            for (String key : MONITOR_RETRY_KEYS) {
                if (data.has(key)) {
                    // Keys missing from data keep their earlier values, because the map is never
                    // cleared here.
                    mMonitorRetryParams.put(key, data.optString(key));
                }
            }
            return 0;
        } catch (JSONException e) {
            return -2;
        }
    }

    static Map<String, String> getMonitorRetryParams() {
        // Returns a copy so IMReportMessageState.end can merge it without touching the live map.
        return new HashMap<>(mMonitorRetryParams);
    }

    /**
     * Each flag acts on its own; clearing the monitor config also forgets the retry keys taken
     * from it.
     */
    public static void clearCache(boolean tokens, boolean serverConfig, boolean monitorConfig, boolean pending) {
        if (tokens) {
            mTokens.clear();
        }
        if (serverConfig) {
            mServerConfig = null;
        }
        if (monitorConfig) {
            mMonitorConfig = null;
            mMonitorRetryParams.clear();
        }
        if (pending) {
            // Every waiting send and room listener receives ecode -100 with desc "CLEARED".
            failPending(-100, "CLEARED");
        }
    }

    // ---- helpers ----

    public static String getPushSignKey() {
        return IMBaseHelper.getInstance().getAppKEY();
    }

    /**
     * CRC32.getValue gives an unsigned 32-bit value in a long; the cast keeps the low 32 bits, so
     * 0xFFFFFFFF comes back as -1.
     */
    public static int getBufferCRC32(byte[] buf, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(buf, offset, length);
        return (int) crc.getValue();
    }

    /** Reads an Android system property, def when it is unset or cannot be read. */
    public static String getSystemProperty(String name, String def) {
        try {
            // Reached by reflection on android.os.SystemProperties; any failure, including the
            // class being absent, yields def.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, name, def);
        } catch (Exception e) {
            return def;
        }
    }

    // ---- log ----

    public static void writeLogContent(boolean withTime, String content) {
        writeLog(LvImLogs.CM_LogTypes_Nomarl, withTime, content);
    }

    /**
     * Synchronized so lines from the worker, reader and dispatcher threads never interleave; with
     * no path for logType the line is dropped.
     */
    private static synchronized void writeLog(int logType, boolean withTime, String content) {
        String dir = IMBaseHelper.getInstance().getLogPath(logType);
        if (dir == null) {
            return;
        }
        String line = (withTime ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " : "") + content + "\n";
        // Opens the file in append mode, with one file per day named from getTodayString.
        try (FileWriter writer = new FileWriter(new File(dir, "im_" + IMBaseHelper.getTodayString('\0') + ".log"), true)) {
            writer.write(line);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Starts the log of logType afresh. */
    public static synchronized void resetLogger(int logType) {
        // Runs under the same lock as writeLog, so a write cannot land while the directory is
        // being removed.
        String dir = IMBaseHelper.getInstance().getLogPath(logType);
        if (dir != null) {
            IMBaseHelper.removeDirectory(dir, false);
        }
    }

    // ---- login chain ----

    /** Starts the login of the SDK's user: token, then server config, then the connection. */
    public static void login() {
        // Clearing mEverConnected makes the first connect after login report conntype 0.
        mOnline = true;
        mEverConnected = false;
        mWorker.execute(IMCore::step);
    }

    public static void logout() {
        mOnline = false;
        // Passing false means an intended logout never fires onIMLosted; clearCache then drops
        // tokens and the server config but keeps the monitor config.
        disconnect(false);
        clearCache(true, true, false, true);
    }

    public static boolean isConnected() {
        return mConnection != null;
    }

    private static void retryLater() {
        synchronized (IMCore.class) {
            // Cancels any earlier retry so at most one step is scheduled; cancel(false) does not
            // interrupt a step that is already running.
            if (mRetry != null) {
                mRetry.cancel(false);
            }
            mRetry = mWorker.schedule(IMCore::step, RETRY_DELAY, TimeUnit.MILLISECONDS);
        }
    }

    private static void step() {
        String uid = LVIMSDK.sharedInstance().getUserID();
        // These exits do not call retryLater, so logout, an existing connection or a missing user
        // ends the retry loop.
        if (!mOnline || mConnection != null || TextUtils.isEmpty(uid)) {
            return;
        }
        String token = mTokens.get(uid);
        String server = mServerConfig;
        // The token comes first, then the server config. With no token the app is asked through
        // onQueryIMToken, and with a token but no config IMBaseHelper.queryIMConfig is asked;
        // either way step looks again after RETRY_DELAY.
        if (token == null) {
            IMBridger.IMModuleEventListener listener = IMBridger.mEventListener;
            if (listener != null) {
                listener.onQueryIMToken();
            }
        } else if (server == null) {
            IMBaseHelper.getInstance().queryIMConfig(uid, token);
        } else {
            connect(uid, token, server);
            // connect schedules its own retry when it fails, so step must not schedule a second
            // one.
            return;
        }
        retryLater();
    }

    private static void connect(String uid, String token, String server) {
        IMBridger.IMReportConnState state = new IMBridger.IMReportConnState();
        state.timestamp = System.currentTimeMillis();
        state.conntype = mEverConnected ? 1 : 0;
        state.nettype = IMBaseHelper.getInstance().getNetworkType();
        state.report_number = mReportNumber.incrementAndGet();
        state.localDns = IMBaseHelper.getInstance().getLocalDns();
        IMBridger.IMModuleEventListener listener = IMBridger.mEventListener;
        // Created outside the try so the catch can close it whatever step failed.
        Socket socket = new Socket();
        try {
            JSONObject config = new JSONObject(server);
            state.host = config.getString("imHost");
            state.port = config.getInt("imPort");
            long begin = System.currentTimeMillis();
            InetSocketAddress address = new InetSocketAddress(state.host, state.port);
            // The InetSocketAddress constructor resolves the host, so parse_delay measures the
            // lookup; an unresolved host leaves dnsip null and makes connect throw.
            state.dnsip = address.getAddress() != null ? address.getAddress().getHostAddress() : null;
            state.parse_delay = System.currentTimeMillis() - begin;
            socket.connect(address, CONNECT_TIMEOUT);
            // Bounds the wait for the auth reply, so a silent server frees the worker after
            // CONNECT_TIMEOUT instead of holding it.
            socket.setSoTimeout(CONNECT_TIMEOUT);
            state.connect_delay = System.currentTimeMillis() - begin - state.parse_delay;
            Connection conn = new Connection(socket);
            conn.write(new JSONObject().put("type", "auth").put("uid", uid).put("token", token));
            state.send_delay = System.currentTimeMillis() - begin - state.parse_delay - state.connect_delay;
            String line = conn.mReader.readLine();
            state.full_delay = System.currentTimeMillis() - begin;
            state.recv_delay = state.full_delay - state.parse_delay - state.connect_delay - state.send_delay;
            // A stream closed before any reply, or a reply without a code, counts as 0 and is
            // refused like any code other than 200.
            int code = line == null ? 0 : new JSONObject(line).optInt("code");
            if (code != 200) {
                socket.close();
                // Dropping both the token and the server config forces the next step to fetch each
                // again before reconnecting.
                mTokens.remove(uid);
                mServerConfig = null;
                state.connstate = 2;
                report(state);
                writeLog(LvImLogs.CM_LogTypes_Connect, true, "IM_AUTH_FAILED UID(" + uid + ") CODE(" + code + ")");
                if (listener != null) {
                    listener.onIMAuthFailed(uid, token, code, code, true);
                }
                retryLater();
                return;
            }
            // A timeout of 0 lets the reader thread wait indefinitely between server messages.
            socket.setSoTimeout(0);
            // Published before start, so the reader thread's mConnection != this check sees itself
            // as current.
            mConnection = conn;
            mEverConnected = true;
            conn.start();
            state.connstate = 0;
            report(state);
            writeLog(LvImLogs.CM_LogTypes_Connect, true, "IM_CONNECTED UID(" + uid + ") HOST(" + state.host + ":" + state.port + ")");
            if (listener != null) {
                listener.onIMAuthSucceed(uid, token, 0);
                listener.onIMConnected(uid);
            }
            IMConfig sdkConfig = LVIMSDK.sharedInstance().getConfig();
            // The monitor config is queried after every successful connect, from the debug URL
            // when debug mode is on.
            IMBaseHelper.getInstance().queryMessageMonitorConfig(sdkConfig.mIsDebugMode ? sdkConfig.mIMQueryMonitorURL_DEBUG : sdkConfig.mIMQueryMonitorURL);
        } catch (IOException | JSONException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            mServerConfig = null;
            state.connstate = 1;
            report(state);
            writeLog(LvImLogs.CM_LogTypes_Connect, true, "IM_CONNECT_FAILED UID(" + uid + ") " + e);
            retryLater();
        }
    }

    private static void report(IMBridger.IMReportConnState state) {
        IMBridger.IMReportListener listener = LVIMSDK.sharedInstance().getReportListener();
        if (listener != null) {
            listener.onIMReportConnectState(state);
        }
    }

    /** Closes the connection; notify tells the event listener that it was lost. */
    public static void disconnect(boolean notify) {
        // Clears the field before closing, so step and sendMessage see no connection at once, and
        // a second disconnect returns early.
        Connection conn = mConnection;
        mConnection = null;
        if (conn == null) {
            return;
        }
        conn.close();
        // Every outstanding send and room listener gets ecode -100 with desc "DISCONNECTED".
        failPending(-100, "DISCONNECTED");
        IMBridger.IMModuleEventListener listener = IMBridger.mEventListener;
        if (notify && listener != null) {
            listener.onIMLosted();
        }
    }

    private static void failPending(int ecode, String desc) {
        failPending(mPendingSends, ecode, desc);
        failPending(mPendingRooms, ecode, desc);
    }

    private static <K> void failPending(Map<K, Pending> pendings, int ecode, String desc) {
        // Iterates over a snapshot of the keys; remove returns null when an ack took the entry
        // meanwhile, so no Pending is answered twice.
        for (K key : new ArrayList<>(pendings.keySet())) {
            Pending pending = pendings.remove(key);
            if (pending != null) {
                pending.answer(ecode, 0, desc);
            }
        }
    }

    private static void dispatch(Runnable r) {
        // With dispatching off, callbacks run inline on whichever thread answers, such as the
        // reader, the worker or the caller of logout.
        if (LVIMSDK.sharedInstance().getConfig().mIsDispatchThreadEnable) {
            mDispatcher.execute(r);
        } else {
            r.run();
        }
    }

    // ---- sending ----

    /** Puts the message on its way: 0, or -5 without a connection and -6 when it cannot be written. */
    public static int sendMessage(IMMsg msg, Object override, IMBridger.IMSendMessageListener listener) {
        Connection conn = mConnection;
        if (conn == null) {
            return -5;
        }
        // A message needs a cmsgid because the server's ack is matched by it; ctime is filled only
        // when unset.
        if (msg.cmsgid == 0) {
            msg.cmsgid = IMMsg.generateLocalMsgID();
        }
        if (msg.ctime == 0) {
            msg.ctime = System.currentTimeMillis();
        }
        msg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SEND_STATE_SENDING;
        // Registered before the write, so an ack arriving straight away still finds its entry.
        mPendingSends.put(msg.cmsgid, new Pending(msg, override, listener));
        try {
            if (conn.write(new JSONObject().put("type", "msg").put("msg", msgToJson(msg)))) {
                return 0;
            }
        } catch (JSONException | IllegalAccessException e) {
            e.printStackTrace();
        }
        // On a failed write the listener is never called; the return value of -6 and the FAILED
        // state are the only signal.
        mPendingSends.remove(msg.cmsgid);
        msg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SEND_STATE_FAILED;
        return -6;
    }

    /** Sends a chatroom operation (create, join, leave); the listener gets the server's answer. */
    public static int sendRoomOperation(String op, String roomId, Object attach, IMBridger.IMSendMessageListener listener) {
        Connection conn = mConnection;
        if (conn == null) {
            return -5;
        }
        int seq = mRoomSeq.incrementAndGet();
        // The seq goes out with the request and comes back in the roomack that answers it.
        mPendingRooms.put(seq, new Pending(null, attach, listener));
        try {
            if (conn.write(new JSONObject().put("type", "room").put("op", op).put("roomId", roomId).put("seq", seq))) {
                return 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mPendingRooms.remove(seq);
        return -6;
    }

    /**
     * Copies IMMsg's public instance fields except the local ones; null values are left out and
     * byte arrays become Base64 text.
     */
    static JSONObject msgToJson(IMMsg msg) throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        for (Field field : IMMsg.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || LOCAL_MSG_FIELDS.contains(field.getName())) {
                continue;
            }
            Object value = field.get(msg);
            if (value != null) {
                json.put(field.getName(), value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value);
            }
        }
        return json;
    }

    /**
     * Sets only byte[], String, int and long fields present in the JSON; others keep the defaults
     * of a new IMMsg.
     */
    static IMMsg msgFromJson(JSONObject json) throws IllegalAccessException {
        IMMsg msg = new IMMsg();
        for (Field field : IMMsg.class.getFields()) {
            String name = field.getName();
            if (Modifier.isStatic(field.getModifiers()) || LOCAL_MSG_FIELDS.contains(name) || !json.has(name)) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == byte[].class) {
                field.set(msg, Base64.getDecoder().decode(json.optString(name)));
            } else if (type == String.class) {
                field.set(msg, json.optString(name));
            } else if (type == int.class) {
                field.setInt(msg, json.optInt(name));
            } else if (type == long.class) {
                field.setLong(msg, json.optLong(name));
            }
        }
        return msg;
    }

    // ---- the connection ----

    private static final class Connection extends Thread {
        /**
         * Reader thread for one authenticated socket; write is synchronized so lines sent from
         * several threads never interleave.
         */
        final Socket mSocket;
        final BufferedReader mReader;
        final OutputStream mOutput;
        volatile boolean mClosed = false;

        Connection(Socket socket) throws IOException {
            super("im-connection");
            setDaemon(true);
            mSocket = socket;
            mReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            mOutput = socket.getOutputStream();
        }

        /**
         * Returns false on an IOException; noticing the broken socket is left to the reader loop.
         */
        synchronized boolean write(JSONObject json) {
            try {
                mOutput.write((json.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                mOutput.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            // The flag is set before the socket closes, so run, woken by the close, knows the end
            // was intended and skips loss handling.
            mClosed = true;
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                String line;
                // One JSON object per line; the loop ends on end of stream or on the first
                // exception.
                while ((line = mReader.readLine()) != null) {
                    handle(new JSONObject(line));
                }
            } catch (IOException | JSONException | IllegalAccessException e) {
                writeLog(LvImLogs.CM_LogTypes_Connect, true, "IM_CONNECTION_ERROR " + e);
            }
            // Does nothing more when the connection was closed on purpose or has already been
            // replaced.
            if (mClosed || mConnection != this) {
                return;
            }
            // An unexpected end fails all pending entries and fires onIMLosted, then reports
            // connstate 3 and schedules a reconnect.
            disconnect(true);
            IMBridger.IMReportConnState state = new IMBridger.IMReportConnState();
            state.timestamp = System.currentTimeMillis();
            state.conntype = 1;
            state.connstate = 3;
            state.host = mSocket.getInetAddress().getHostAddress();
            state.port = mSocket.getPort();
            state.report_number = mReportNumber.incrementAndGet();
            report(state);
            retryLater();
        }

        private void handle(JSONObject json) throws IllegalAccessException {
            String type = json.optString("type");
            if ("ack".equals(type)) {
                // An ack whose entry was already failed or answered finds nothing and is ignored.
                Pending pending = mPendingSends.remove(json.optLong("cmsgid"));
                if (pending == null) {
                    return;
                }
                int code = json.optInt("code");
                // The server IDs and time are copied onto the message only on code 200.
                if (code == 200) {
                    pending.mMsg.smsgid = json.optLong("smsgid");
                    pending.mMsg.stime = json.optLong("stime");
                    pending.mMsg.sequence = json.optLong("sequence");
                }
                writeLog(LvImLogs.CM_LogTypes_SendAck, true, "IM_SEND_ACK CMSGID(" + pending.mMsg.cmsgid + ") CODE(" + code + ")");
                // For example, code 403 answers the sender with ecode -403 and rcode 403.
                pending.answer(code == 200 ? 0 : -code, code, "ACK");
            } else if ("roomack".equals(type)) {
                Pending pending = mPendingRooms.remove(json.optInt("seq"));
                if (pending != null) {
                    int code = json.optInt("code");
                    pending.answer(code == 200 ? 0 : -code, code, "ROOM");
                }
            } else if ("msg".equals(type)) {
                JSONObject body = json.optJSONObject("msg");
                if (body != null) {
                    receive(msgFromJson(body));
                }
            } else if ("uploadlog".equals(type)) {
                Map<String, String> params = new HashMap<>();
                // Always passes these four keys; any missing from the command become empty
                // strings.
                for (String key : Arrays.asList("ultype", "ulurl", "dlurl", "rpurl")) {
                    params.put(key, json.optString(key));
                }
                IMBridger.IMUploadLogFilterListener filter = LVIMSDK.sharedInstance().getUploadLogFilterListener();
                String logPath = IMBaseHelper.getInstance().getLogPath();
                Map<String, String> paths = filter == null ? null : filter.onIMUploadLogFilterDirectory(logPath);
                Map<String, String> files = filter == null ? null : filter.onIMUploadLogFilterFile(logPath);
                IMBaseHelper.getInstance().uploadUserLogByParams(params, paths, files);
            }
        }

        private void receive(IMMsg msg) {
            // Marks the message as received and complete before any listener sees it.
            msg.origin = 1;
            msg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SEND_STATE_SUCCESSED;
            IMBridger.IMReceiveMessageListener listener = LVIMSDK.sharedInstance().getGlobalReceiveMessageListener();
            // With no global receive listener the message is dropped.
            if (listener == null) {
                return;
            }
            // The user ID and group flag are read here, before dispatch, so the callback sees the
            // values from arrival time.
            String uid = LVIMSDK.sharedInstance().getUserID();
            int isGroup = msg.cmdType == IMMsg.IM_MSG_CMD_TYPE_PRIVATE ? 0 : 1;
            dispatch(() -> {
                // A true return from the filter drops the message; the handler runs only on false.
                if (!listener.onIMReceiveMessageFilter(0, 0, 0, (int) msg.dbid, msg.fromID, msg.toID, msg.requestID,
                        msg.msgContent, msg.cmdType, msg.subType, 0, 0)) {
                    listener.onIMReceiveMessageHandler(uid, msg, 0, msg.cmdType, msg.subType, isGroup);
                }
            });
        }
    }
}
