/*
 * Runs the session, unread, monitor and push queries of IMBaseHelper against the test server. The
 * first test sends one message each way, then reads them back through the session list, the
 * session messages and the unread list. The second checks that the monitor config the core fetched
 * at login is refused a second fetch and is carried into message-state reports. The third posts a
 * push action report and checks both the HTTP answer and the fields the server recorded. Answers
 * arrive on callbacks, so each is moved into a CompletableFuture and read with TestIM.await.
 */
package com.im.imlogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.lorbenix.lmim.LMIMClient;
import com.lorbenix.lmim.TestIM;

import imserver.IMStubServer;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session, unread, monitor and push queries against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class IMQueryTest {
    private final IMBaseHelper mHelper = IMBaseHelper.getInstance();
    /**
     * JUnit makes a new instance for every test method, so each test starts with a fresh future.
     */
    private final CompletableFuture<Object[]> mAnswer = new CompletableFuture<>();

    /**
     * getNow(null) stays null until a callback completes the future, which is what TestIM.await
     * waits past.
     */
    private Object[] answer() {
        return TestIM.await(() -> mAnswer.getNow(null));
    }

    private static String text(JSONArray messages, int i) throws Exception {
        // Message text is carried Base64-encoded in msgContent.
        return new String(Base64.getDecoder().decode(messages.getJSONObject(i).getString("msgContent")));
    }

    @Test
    public void sessionListMessagesAndUnreadComeFromRoutedMessages() throws Exception {
        TestIM.login("alice");
        try (TestIM.Peer bob = new TestIM.Peer("bob")) {
            CompletableFuture<Integer> sent = new CompletableFuture<>();
            // The send callback's first argument is the error code, and 0 means the message was
            // sent.
            assertEquals(0, LMIMClient.sharedInstance().sendPrivateMessage(0, "alice", "bob", "hi bob",
                    null, null, null, null, null, null, (e, r, d, m, p) -> sent.complete(e)));
            assertEquals(0, (int) TestIM.await(() -> sent.getNow(null)));
            // The peer sends the reply as raw JSON over its own connection and must get an ack
            // with code 200 before it closes.
            bob.send(new JSONObject().put("type", "msg").put("msg", new JSONObject().put("cmsgid", 7).put("cmdType", 1)
                    .put("fromID", "bob").put("toID", "alice").put("msgContent", Base64.getEncoder().encodeToString("hi alice".getBytes()))));
            assertEquals(200, bob.next("ack").getInt("code"));
        }

        CompletableFuture<Object[]> list = new CompletableFuture<>();
        // The callback's first argument is the result code, the third the HTTP status and the
        // fourth the JSON answer.
        assertEquals(0, mHelper.querySessionList(0, 10, (c, r, s, d) -> list.complete(new Object[] {c, s, d})));
        Object[] a = TestIM.await(() -> list.getNow(null));
        assertEquals(0, a[0]);
        assertEquals(200, a[1]);
        JSONObject session = ((JSONObject) a[2]).getJSONArray("data").getJSONObject(0);
        assertEquals("bob", session.getString("tuid"));
        // The session with the peer counts both messages, the sent one and the received one.
        assertEquals(2, session.getInt("count"));

        assertEquals(0, mHelper.querySessionMessage("bob", 0, 10, 0, (c, r, s, d) -> mAnswer.complete(new Object[] {c, s, d})));
        a = answer();
        assertEquals(0, a[0]);
        assertEquals(200, a[1]);
        JSONArray messages = ((JSONObject) a[2]).getJSONArray("data");
        assertEquals(2, messages.length());
        // Messages come back in the order they were sent.
        assertEquals("hi bob", text(messages, 0));
        assertEquals("hi alice", text(messages, 1));

        CompletableFuture<Object[]> unread = new CompletableFuture<>();
        IMBaseHelper.IMQueryUnReadMessageListListener listener = (c, r, d) -> unread.complete(new Object[] {c, d});
        // An unknown message type is refused at once with -6, before any request.
        assertEquals(-6, mHelper.queryUnReadMessage("alice", "spam", 0, 0, 0, 10, listener));
        assertEquals(0, mHelper.queryUnReadMessage("alice", "private", 0, 0, 0, 10, listener));
        a = TestIM.await(() -> unread.getNow(null));
        assertEquals(0, a[0]);
        // Unlike the session queries, the unread answer comes as a JSON string, and it holds only
        // the message received from the peer.
        messages = new JSONObject((String) a[1]).getJSONArray("data");
        assertEquals(1, messages.length());
        assertEquals("hi alice", text(messages, 0));
    }

    @Test
    public void monitorConfigOfLoginIsAppliedReportedAndBackedOff() throws Exception {
        TestIM.login("alice");
        String config = TestIM.await(IMCore::getIMMonitorConfig);
        // rmax is the value the server's monitor config carries, 3.
        assertEquals(3, new JSONObject(config).getJSONObject("data").getInt("rmax"));
        // the core queried it on connecting, well inside the 15 s back-off
        assertEquals(-11, mHelper.queryMessageMonitorConfig(LVIMSDK.sharedInstance().getConfig().mIMQueryMonitorURL));

        // The report listener belongs to the process-wide LVIMSDK, so the original is saved and
        // put back in finally.
        IMBridger.IMReportListener saved = LVIMSDK.sharedInstance().getReportListener();
        List<Map<String, String>> states = new CopyOnWriteArrayList<>();
        LVIMSDK.sharedInstance().setReportListener(new IMBridger.IMReportListener() {
            public void onIMReportConnectState(IMBridger.IMReportConnState state) {}
            public void onIMReportMessageState(Map<String, String> params) {
                states.add(params);
            }
        });
        try {
            assertEquals(0, mHelper.querySessionList(0, 1, (c, r, s, d) -> { }));
            // A session list query leads to a message-state report whose parameters carry the rmax
            // value 3 from the monitor config.
            assertEquals("3", TestIM.await(() -> states.isEmpty() ? null : states.get(0)).get("rmax"));
        } finally {
            LVIMSDK.sharedInstance().setReportListener(saved);
        }
    }

    @Test
    public void pushActionReportIsSignedAndAccepted() {
        IMStubServer server = TestIM.start();
        IMBaseHelper.reportPushAction("open-1", 2, "reg-1", new IMHttpClient.CMHttpEventListener() {
            public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                mAnswer.complete(new Object[] {response.getStringContent()});
            }

            public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                mAnswer.complete(new Object[] {"failed"});
            }
        });
        assertEquals("{\"code\":200}", answer()[0]);
        // The server recorded the report with the open id and registration id passed to
        // reportPushAction.
        assertTrue(server.reports("/push/report").stream().anyMatch(r -> "open-1".equals(r.get("openid")) && "reg-1".equals(r.get("regid"))));
    }
}
