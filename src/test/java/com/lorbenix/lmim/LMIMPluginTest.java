/*
 * Drives the plugin's "lmim_plugin" channel through TestIM.call, as the Dart side would. It checks
 * the version answer, notImplemented for unknown methods, and an error code naming the exception
 * class for ill-typed arguments. It also checks the reply to sendMessage, both while logged in and
 * while logged out. A logged-in reply comes later, so those tests wait on Reply.value and look for
 * received messages among TestIM.DART_CALLS.
 */
package com.lorbenix.lmim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import io.flutter.plugin.common.MethodCall;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin's channel as the Dart side uses it. */
@RunWith(RobolectricTestRunner.class)
public class LMIMPluginTest {
    /**
     * The fields sendMessage needs for a text message: cmdType 1, sender, receiver and the text as
     * a string.
     */
    private static Map<String, Object> textMessage(String from, String to, String text) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("cmdType", 1);
        msg.put("fromId", from);
        msg.put("toId", to);
        msg.put("msgContent", text);
        return msg;
    }

    @Test
    public void channelAnswersVersionUnknownMethodsAndBadArguments() {
        TestIM.start();
        assertEquals("Android " + Build.VERSION.RELEASE, TestIM.call("getPlatformVersion", null).value);
        assertTrue(TestIM.call("getBatteryLevel", null).notImplemented);

        Map<String, Object> args = new HashMap<>();
        // uid is an integer where a string is expected, so the plugin answers with an error whose
        // code is the exception's class name.
        args.put("uid", 42);
        TestIM.Reply reply = TestIM.call("login", args);
        assertEquals(ClassCastException.class.getName(), reply.errorCode);
    }

    @Test
    public void sentMessageIsAnsweredWithServerIdsAndReceived() {
        TestIM.login("alice");
        TestIM.Reply reply = TestIM.call("sendMessage", textMessage("alice", "alice", "hello me"));

        // The reply is filled in later, once the server has answered, so the test waits for its
        // value.
        Map<?, ?> answer = (Map<?, ?>) TestIM.await(() -> reply.value);
        assertEquals("0", answer.get("ecode"));
        assertEquals("200", answer.get("rcode"));
        Map<?, ?> sent = (Map<?, ?>) answer.get("msg");
        // The server's id and time are filled in on the sent message.
        assertTrue((Long) sent.get("smsgid") > 0);
        assertTrue((Long) sent.get("stime") > 0);

        MethodCall received = TestIM.await(() -> TestIM.DART_CALLS.stream()
                .filter(c -> c.method.equals("onIMMessageReceived")).findFirst().orElse(null));
        Map<?, ?> msg = (Map<?, ?>) received.arguments;
        assertArrayEquals("hello me".getBytes(StandardCharsets.UTF_8), (byte[]) msg.get("msgContent"));
        // alice sent the message to herself, so the received message is the same one, matched by
        // smsgid.
        assertEquals(sent.get("smsgid"), msg.get("smsgid"));
        assertEquals("alice", msg.get("fromId"));
    }

    @Test
    public void sendingWhileLoggedOutAnswersAtOnce() {
        TestIM.start();
        assertEquals(0, TestIM.call("logout", null).value);

        TestIM.Reply reply = TestIM.call("sendMessage", textMessage("alice", "bob", "hi"));

        // Done at once, with no wait: while logged out, the refusal arrives before call returns,
        // with ecode -2 and rcode 0 as strings.
        assertTrue(reply.done);
        Map<?, ?> answer = (Map<?, ?>) reply.value;
        assertEquals("-2", answer.get("ecode"));
        assertEquals("0", answer.get("rcode"));
        assertNotNull(answer.get("msg"));
    }
}
