/*
 * A runnable walkthrough rather than a check; nothing is asserted. It stands in for the Flutter
 * engine with a BinaryMessenger that stores the plugin's channel handlers and prints every call
 * the plugin makes to Dart. It then drives getPlatformVersion, init, login, a message from alice
 * to herself, and logout through the "lmim_plugin" handler. Each call waits, pumping the main
 * looper, until the plugin answers. Login then waits for IMCore to connect, and the send waits for
 * onIMMessageReceived. Every wait gives up after 1000 rounds without failing.
 */
package com.lorbenix.lmim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import imserver.IMStubServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The engine's and the Dart side's part: loads the plugin over the stub server, then init, login,
 * a message to oneself and logout, printing each answer and what the plugin sends to Dart.
 * Run: mvn -q test -Dtest=LMIMPluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LMIMPluginExample {
    private final Map<String, MethodChannel.MethodCallHandler> mHandlers = new HashMap<>();
    /**
     * Set once the plugin has sent onIMMessageReceived. It is volatile because invokeMethod and
     * the waiting loop need not run on the same thread.
     */
    private volatile boolean mReceived = false;

    /**
     * Renders a value for printing. Byte arrays become quoted UTF-8 text. Maps are sorted by key,
     * with null values left out and their values rendered the same way. Anything else goes through
     * String.valueOf. For example, a map {b=null, a=bytes of "hi"} prints as {a="hi"}.
     */
    private static String show(Object value) {
        if (value instanceof byte[]) {
            return "\"" + new String((byte[]) value, StandardCharsets.UTF_8) + "\"";
        }
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : new java.util.TreeMap<>((Map<?, ?>) value).entrySet()) {
                if (e.getValue() != null) {
                    // A length above one means an entry already follows the opening brace, so a
                    // separator is needed first.
                    sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(show(e.getValue()));
                }
            }
            return sb.append('}').toString();
        }
        return String.valueOf(value);
    }

    private void call(String method, Object arguments) throws InterruptedException {
        // A one-element array, so that the anonymous Result can store the answer that waitFor then
        // polls.
        Object[] answer = new Object[1];
        mHandlers.get("lmim_plugin").onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                answer[0] = "success " + show(result);
            }

            public void error(String code, String message, Object details) {
                answer[0] = "error " + code + " " + message;
            }

            public void notImplemented() {
                answer[0] = "not implemented";
            }
        });
        // waitFor gives up quietly, so a call that never answers prints null instead of failing.
        waitFor(() -> answer[0] != null);
        System.out.println("Dart -> " + method + ": " + answer[0]);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds. Each moves the looper clock on by 20 ms and sleeps 20 ms of real
        // time, so at least 20 seconds pass before giving up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws InterruptedException {
        // SystemClock starts at 0 under Robolectric; a device has been up for a while
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        IMStubServer server = IMStubServer.start(0, 0);
        System.out.println("stub server " + server.baseUrl() + ", IM port " + server.imPort());

        BinaryMessenger messenger = new BinaryMessenger() {
            public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
                mHandlers.put(channel, handler);
            }

            public void invokeMethod(String channel, MethodCall call) {
                System.out.println("plugin -> Dart " + call.method + ": " + show(call.arguments));
                // The |= keeps the flag set once a received message has been seen.
                mReceived |= call.method.equals("onIMMessageReceived");
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        // an installed app is signed
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02})};
        // The plugin registers its channel handlers through setMethodCallHandler during attach;
        // call() later looks them up there.
        new LMIMPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));

        call("getPlatformVersion", null);
        Map<String, Object> init = new HashMap<>();
        init.put("appId", "lmim-demo");
        init.put("appKey", "demo-key-0001");
        init.put("deviceId", "example-device");
        init.put("appHostRelease", server.baseUrl());
        init.put("sdkHostRelease", server.baseUrl());
        call("init", init);
        Map<String, Object> login = new HashMap<>();
        login.put("uid", "alice");
        login.put("token", "alice-login-token");
        login.put("country", "US");
        call("login", login);
        // The message is only sent once IMCore reports a connection.
        waitFor(com.im.imcore.IMCore::isConnected);

        Map<String, Object> msg = new HashMap<>();
        msg.put("cmdType", 1);
        msg.put("fromId", "alice");
        msg.put("toId", "alice");
        msg.put("msgContent", "Hello from the example");
        call("sendMessage", msg);
        // The message was sent to alice herself, so her own device receives it and the plugin
        // reports onIMMessageReceived.
        waitFor(() -> mReceived);

        call("logout", null);
        server.stop();
    }
}
