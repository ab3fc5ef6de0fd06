/*
 * Calls the LMIMClient singleton directly, without TestIM, to check three things. First, its
 * argument checks, where each bad argument has its own negative code. Second, that init passes the
 * Application and the app credentials on to the SDK. Third, that mapToMsg and msgToMap convert a
 * message into a map and back without losing fields.
 */
package com.lorbenix.lmim;

import static org.junit.Assert.*;

import android.app.Application;

import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMSDK;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LMIMClientTest {
    /**
     * ID and KEY are the same values TestIM uses; HOST only has to be a well-formed URL, since no
     * stub server runs in this class.
     */
    private static final String ID = "lmim-demo", KEY = "demo-key-0001", HOST = "http://127.0.0.1:1";
    private final LMIMClient c = LMIMClient.sharedInstance();

    @Test
    public void loginAndInitArgumentChecksThenInitSucceeds() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(-1, c.login("", "t", null));
        assertEquals(-2, c.login("u1", "", null));
        // Well-formed arguments still give -3 while the client has not been initialised. The
        // repeat after the failed inits shows that a refused init does not count.
        assertEquals(-3, c.login("u1", "t", null));

        assertEquals(-1, c.init(null, "", ID, KEY, "", HOST, false));
        assertEquals(-2, c.init(app, "", "", KEY, "", HOST, false));
        assertEquals(-3, c.init(app, "", ID, "", "", HOST, false));
        // The fifth and sixth arguments are swapped here. An empty fifth is accepted, as the
        // successful call below shows, but an empty sixth gives -4.
        assertEquals(-4, c.init(app, "", ID, KEY, HOST, "", false));
        assertEquals(-3, c.login("u1", "t", null));

        // Only this init succeeds; afterwards the Application, app ID and app key can be read back
        // from the SDK.
        assertEquals(0, c.init(app, "", ID, KEY, "", HOST, false));
        assertSame(app, c.getApplication());
        assertSame(app, LVIMSDK.sharedInstance().getApplication());
        assertEquals(ID, IMBaseHelper.getInstance().getAppID());
        assertEquals(KEY, IMBaseHelper.getInstance().getAppKEY());
    }

    @Test
    public void sendMethodsRejectBadArguments() {
        assertEquals(-1, c.sendPrivateMessage(-1, "a", "b", "hi", null, null, null, null, null, null, null));
        // Private message types run from 0 to 3: -1 and 4 are refused, while 3 and 0 get past the
        // type check. Group types below run from 0 to 8 in the same way.
        assertEquals(-1, c.sendPrivateMessage(4, "a", "b", "hi", null, null, null, null, null, null, null));
        assertEquals(-2, c.sendPrivateMessage(3, "", "b", "hi", null, null, null, null, null, null, null));
        assertEquals(-3, c.sendPrivateMessage(0, "a", "", "hi", null, null, null, null, null, null, null));
        assertEquals(-4, c.sendPrivateMessage(0, "a", "b", "", null, null, null, null, null, null, null));

        assertEquals(-1, c.sendGroupMessage(-1, "a", "g", "hi", null, null, null, null, null));
        assertEquals(-1, c.sendGroupMessage(9, "a", "g", "hi", null, null, null, null, null));
        assertEquals(-2, c.sendGroupMessage(8, "", "g", "hi", null, null, null, null, null));
        assertEquals(-3, c.sendGroupMessage(0, "a", "", "hi", null, null, null, null, null));
        assertEquals(-4, c.sendGroupMessage(0, "a", "g", "", null, null, null, null, null));

        // Chatroom messages take no type, so their codes start with the sender at -1.
        assertEquals(-1, c.sendChatroomMessage("", "r", "hi", null));
        assertEquals(-2, c.sendChatroomMessage("a", "", "hi", null));
        assertEquals(-3, c.sendChatroomMessage("a", "r", "", null));

        // well-formed messages reach the SDK, which refuses them while nobody is logged in (-2)
        assertEquals(-2, c.sendPrivateMessage(3, "a", "b", "hi", "t", "p", "{}", null, "6", "7", null));
        assertEquals(-2, c.sendGroupMessage(8, "a", "g", "hi", "t", "p", "{}", null, null));
        assertEquals(-2, c.sendChatroomMessage("a", "r", "hi", null));
    }

    @Test
    public void mapToMsgAndBackKeepsEveryField() {
        byte[] ext5 = {1, 2, 3};
        Map<String, Object> in = new HashMap<>();
        in.put("origin", 1);
        in.put("dbid", 7L);
        // Number types are loose on the way in. The short isReaded comes back as int 1, the string
        // subType as int 3, and smsgid "12" and sequence 13 as longs.
        in.put("isReaded", (short) 1);
        in.put("cmdType", 2);
        in.put("subType", "3");
        in.put("fromId", "u1");
        in.put("toId", "g1");
        // A string body is stored as its UTF-8 bytes, so "héllo" becomes six bytes and comes back
        // as bytes, not as a string.
        in.put("msgContent", "héllo");
        // Byte arrays are kept by reference, as both assertSame checks show.
        in.put("extend5", ext5);
        in.put("cmsgid", 11L);
        in.put("smsgid", "12");
        in.put("sequence", 13);
        in.put("ctime", 14L);
        in.put("stime", 15L);
        in.put("requestID", "r1");
        in.put("pushTitle", "title");
        in.put("tempLocalPath", "/tmp/x");
        // sendState 2 is read as the SUCCESSED state and written back as 2.
        in.put("sendState", 2);

        IMMsg msg = LMIMClient.mapToMsg(in);
        assertEquals(IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SEND_STATE_SUCCESSED, msg.send_state);
        assertArrayEquals("héllo".getBytes(StandardCharsets.UTF_8), msg.msgContent);
        assertSame(ext5, msg.extend5);
        // Extension fields missing from the map stay null, and msgToMap gives null for them as
        // well.
        assertNull(msg.extend1);

        Map<String, Object> out = LMIMClient.msgToMap(msg);
        assertEquals(1, out.get("origin"));
        assertEquals(7L, out.get("dbid"));
        assertEquals(1, out.get("isReaded"));
        assertEquals(2, out.get("cmdType"));
        assertEquals(3, out.get("subType"));
        assertEquals("u1", out.get("fromId"));
        assertEquals("g1", out.get("toId"));
        assertArrayEquals("héllo".getBytes(StandardCharsets.UTF_8), (byte[]) out.get("msgContent"));
        assertSame(ext5, out.get("extend5"));
        assertNull(out.get("extend9"));
        assertEquals(11L, out.get("cmsgid"));
        assertEquals(12L, out.get("smsgid"));
        assertEquals(13L, out.get("sequence"));
        assertEquals(14L, out.get("ctime"));
        assertEquals(15L, out.get("stime"));
        assertEquals("r1", out.get("requestID"));
        // pushTitle goes out as UTF-8 bytes, unlike requestID and tempLocalPath, which stay
        // strings.
        assertArrayEquals("title".getBytes(StandardCharsets.UTF_8), (byte[]) out.get("pushTitle"));
        assertEquals("/tmp/x", out.get("tempLocalPath"));
        assertEquals(2, out.get("sendState"));

        // An empty map gives no message, but cmdType alone is enough for one; its unset sendState
        // comes back as 0.
        assertNull(LMIMClient.mapToMsg(new HashMap<>()));
        assertEquals(0, LMIMClient.msgToMap(LMIMClient.mapToMsg(Map.of("cmdType", 1))).get("sendState"));
    }
}
