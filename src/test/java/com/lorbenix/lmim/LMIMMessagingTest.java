/*
 * Logs alice in through LMIMClient and opens a TestIM.Peer for a second user, who speaks the IM
 * server's line protocol directly, to see chatroom, group and private messages arrive. A send call
 * returns 0 when the client accepts it, and the server's verdict comes later as the listener's
 * ecode. Each test awaits one code before making the next call, so the nth code belongs to the nth
 * call. Text fields arrive Base64-encoded in the peer's JSON.
 */
package com.lorbenix.lmim;

import static org.junit.Assert.assertEquals;

import com.im.imcore.IMBridger;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LMIMClient's chatroom, group and private messages, delivered to another user's device. */
@RunWith(RobolectricTestRunner.class)
public class LMIMMessagingTest {
    private final List<Integer> mCodes = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the ecode; callbacks fill the thread-safe list and awaitCode reads it.
     */
    private final IMBridger.IMSendMessageListener mListener = (ecode, rcode, desc, msg, lparam) -> mCodes.add(ecode);

    private int awaitCode(int count) {
        TestIM.await(() -> mCodes.size() >= count);
        return mCodes.get(count - 1);
    }

    /**
     * Decodes a Base64 text field. A missing field reads as an empty string and decodes to an
     * empty string.
     */
    private static String text(JSONObject msg, String field) {
        return new String(Base64.getDecoder().decode(msg.optString(field)));
    }

    @Test
    public void chatroomCreateJoinMessageLeave() throws Exception {
        TestIM.login("alice");
        LMIMClient client = LMIMClient.sharedInstance();
        try (TestIM.Peer bob = new TestIM.Peer("bob")) {
            assertEquals(0, client.createChatroom("room-1", null, mListener));
            assertEquals(0, awaitCode(1));
            // Creating the same room again is accepted by the client but refused by the server
            // with -409.
            assertEquals(0, client.createChatroom("room-1", null, mListener));
            assertEquals(-409, awaitCode(2));
            // Bob joins through the raw protocol; the roomack with code 200 means he is in the
            // room before alice sends.
            bob.send(new JSONObject().put("type", "room").put("op", "join").put("roomId", "room-1").put("seq", 1));
            assertEquals(200, bob.next("roomack").getInt("code"));

            assertEquals(0, client.sendChatroomMessage("alice", "room-1", "hi room", mListener));
            assertEquals(0, awaitCode(3));
            JSONObject msg = bob.next("msg").getJSONObject("msg");
            assertEquals("alice", msg.getString("fromID"));
            assertEquals("hi room", text(msg, "msgContent"));

            assertEquals(0, client.leaveChatroom("room-1", null, mListener));
            assertEquals(0, awaitCode(4));
            // Leaving a room that was already left comes back as -404.
            assertEquals(0, client.leaveChatroom("room-1", null, mListener));
            assertEquals(-404, awaitCode(5));
        }
    }

    @Test
    public void groupMessageReachesMembers() throws Exception {
        TestIM.login("alice");
        try (TestIM.Peer carol = new TestIM.Peer("carol")) {
            // Group type 1, with push title, push content and extend1, sent from alice to g100;
            // carol receives it.
            assertEquals(0, LMIMClient.sharedInstance().sendGroupMessage(1, "alice", "g100", "hi group",
                    "Group", "New message", "{\"k\":1}", null, mListener));
            assertEquals(0, awaitCode(1));

            JSONObject msg = carol.next("msg").getJSONObject("msg");
            assertEquals("g100", msg.getString("toID"));
            assertEquals("hi group", text(msg, "msgContent"));
            // alice is a member too
            TestIM.await(() -> TestIM.DART_CALLS.stream().anyMatch(c -> "g100".equals(((Map<?, ?>) c.arguments).get("toId"))));
        }
    }

    @Test
    public void privateMessageKeepsPushTitleAndExtensions() throws Exception {
        TestIM.login("alice");
        try (TestIM.Peer bob = new TestIM.Peer("bob")) {
            // The arguments after the text are push title, push content, extend1, extend5 as
            // bytes, extend6 and extend7, each checked on bob's side below.
            assertEquals(0, LMIMClient.sharedInstance().sendPrivateMessage(2, "alice", "bob", "hi bob",
                    "Alice", "Alice wrote", "{\"k\":2}", new byte[] {1, 2, 3}, "six", "seven", mListener));
            assertEquals(0, awaitCode(1));

            JSONObject msg = bob.next("msg").getJSONObject("msg");
            assertEquals(2, msg.getInt("subType"));
            assertEquals("Alice", text(msg, "pushTitle"));
            assertEquals("Alice wrote", text(msg, "pushContent"));
            assertEquals("{\"k\":2}", text(msg, "extend1"));
            // extend5 is compared in its Base64 form, which for the bytes 1, 2, 3 is "AQID".
            assertEquals("AQID", msg.getString("extend5"));
            assertEquals("six", text(msg, "extend6"));
            assertEquals("seven", text(msg, "extend7"));
        }
    }
}
