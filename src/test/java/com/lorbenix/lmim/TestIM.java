/*
 * A shared harness holding one stub IM server and one LMIMPlugin attached over a fake
 * BinaryMessenger. start() creates them lazily and keeps them in statics for the whole JVM. Calls
 * from the Dart side go through call() into the handler the plugin registered under "lmim_plugin",
 * and a Reply records the answer. Calls from the plugin to the Dart side are appended to
 * DART_CALLS. await pumps the Robolectric main looper while polling, so callbacks posted to the
 * main thread run and SystemClock moves on. Peer fetches a token over HTTP and then opens a second
 * client on the server's line-delimited JSON socket.
 */
package com.lorbenix.lmim;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.im.imcore.IMCore;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import imserver.IMStubServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays the Flutter engine and the Dart side for the tests: one stub server and one plugin,
 * initialised once per test JVM (each test class runs in its own).
 */
public final class TestIM {
    public static final String APP_ID = "lmim-demo";
    public static final String APP_KEY = "demo-key-0001";

    /** The calls that the plugin made to the Dart side. */
    public static final List<MethodCall> DART_CALLS = new CopyOnWriteArrayList<>();
    /**
     * Handlers by channel name, filled when the plugin attaches.
     */
    private static final Map<String, MethodChannel.MethodCallHandler> HANDLERS = new ConcurrentHashMap<>();
    private static final BinaryMessenger MESSENGER = new BinaryMessenger() {
        @Override
        public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
            // A null handler detaches the channel. ConcurrentHashMap refuses null values, so the
            // entry has to be removed rather than put.
            if (handler == null) {
                HANDLERS.remove(channel);
            } else {
                HANDLERS.put(channel, handler);
            }
        }

        @Override
        public void invokeMethod(String channel, MethodCall call) {
            // Plugin-to-Dart calls are only recorded, never answered.
            DART_CALLS.add(call);
        }
    };
    /**
     * Null until the first start(); it is set under start's lock and kept for the rest of the JVM.
     */
    private static IMStubServer sServer;

    private TestIM() {}

    /** What the plugin answered to one call from the Dart side. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * done is written after the other fields. A thread that sees done as true therefore also
         * sees the value, code or flag that was set with it.
         */
        public volatile boolean done;
        public volatile Object value;
        public volatile String errorCode;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            // Only the code is kept; the message and details are dropped.
            errorCode = code;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }

    /** Attaches the plugin over the test's Application, as the engine does. */
    public static LMIMPlugin attach() {
        // Each attach makes a new plugin, whose handlers replace those already stored under the
        // same channel.
        LMIMPlugin plugin = new LMIMPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), MESSENGER));
        return plugin;
    }

    /** Calls the plugin from the Dart side. */
    public static Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        // Throws a NullPointerException if no plugin has attached yet, so callers go through
        // start() first.
        HANDLERS.get("lmim_plugin").onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Starts the stub server and sends init through the plugin, once. */
    public static synchronized IMStubServer start() {
        // a device has been up for a while: SystemClock, set back for each test, does not start at 0
        if (SystemClock.elapsedRealtime() < Duration.ofHours(1).toMillis()) {
            // The hour is added only while the clock is below it, so repeated start() calls in one
            // test do not keep moving it.
            ShadowSystemClock.advanceBy(Duration.ofHours(1));
        }
        // The server, the plugin and init are created once per JVM; later calls only apply the
        // clock step above and return the server.
        if (sServer == null) {
            sServer = IMStubServer.start(0, 0);
            attach();
            Map<String, Object> args = new HashMap<>();
            args.put("appId", APP_ID);
            args.put("appKey", APP_KEY);
            args.put("deviceId", "device-1");
            args.put("appHostRelease", sServer.baseUrl());
            args.put("sdkHostRelease", sServer.baseUrl());
            // The reply is read at once, so init has to answer before call returns; a missing or
            // non-zero answer fails the test.
            Reply reply = call("init", args);
            if (!Integer.valueOf(0).equals(reply.value)) {
                fail("init answered " + reply.value);
            }
        }
        return sServer;
    }

    /**
     * Waits up to ten seconds, running the main looper, until check gives a value or true. The
     * looper's clock (SystemClock) moves on with the time waited.
     */
    public static <T> T await(Supplier<T> check) {
        // The deadline is wall-clock time, while each round also moves the looper clock on by 20
        // ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = check.get();
            // Any non-null value except Boolean.FALSE ends the wait. So await(IMCore::isConnected)
            // waits for true, and await(() -> reply.value) waits for any answer.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
        // Never reached, since fail throws, but the compiler still needs a return.
        return null;
    }

    /** Logs uid in through LMIMClient and waits for the connection. */
    public static void login(String uid) {
        start();
        // The login token is derived from the uid, and the country is always US.
        if (LMIMClient.sharedInstance().login(uid, "token-of-" + uid, "US") != 0) {
            fail("login refused");
        }
        // A 0 from login only means the login was accepted; the wait makes sure the connection is
        // up before the test goes on.
        await(IMCore::isConnected);
    }

    /** Another user's device: takes an IM token from the app's server and talks to the IM server itself. */
    public static final class Peer implements Closeable {
        private final Socket mSocket;
        private final BufferedReader mReader;

        public Peer(String uid) throws IOException, JSONException {
            // start() makes sure the server exists, because the socket below reads sServer
            // directly.
            HttpURLConnection http = (HttpURLConnection) new URL(start().baseUrl() + "/serverapi/getimtoken").openConnection();
            // With output enabled, the request is a POST of the form body below.
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(("tuid=" + uid + "&token=t&appId=" + APP_ID + "&appKey=" + APP_KEY).getBytes(StandardCharsets.UTF_8));
            }
            String token;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))) {
                // The first line of the answer is JSON, with the token at data.token.
                token = new JSONObject(in.readLine()).getJSONObject("data").getString("token");
            }
            mSocket = new Socket("127.0.0.1", sServer.imPort());
            // A ten-second read timeout makes next() fail instead of hanging when an expected line
            // never comes.
            mSocket.setSoTimeout(10000);
            mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
            // The first line must authenticate; next then waits for the server's auth answer
            // before the peer is used.
            send(new JSONObject().put("type", "auth").put("uid", uid).put("token", token));
            next("auth");
        }

        public void send(JSONObject json) throws IOException {
            // One JSON object per line, ended by a newline, which is also how next reads the other
            // direction.
            mSocket.getOutputStream().write((json + "\n").getBytes(StandardCharsets.UTF_8));
        }

        /** The next line of the given type, skipping others. */
        public JSONObject next(String type) throws IOException, JSONException {
            while (true) {
                JSONObject json = new JSONObject(mReader.readLine());
                // Lines of other types are read and dropped, so later next calls cannot see them.
                if (type.equals(json.getString("type"))) {
                    return json;
                }
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the socket also ends the reader on it.
            mSocket.close();
        }
    }
}
