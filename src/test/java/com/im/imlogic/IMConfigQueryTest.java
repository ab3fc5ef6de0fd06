/*
 * Drives queryIMConfig through its three outcomes against the test server: a query that starts and
 * lets the core reconnect, a query refused by the back-off, and a query with a token the server
 * does not know. Each query that starts returns 0 at once and finishes asynchronously, so the test
 * waits on the core's state. The sleeps of 3100 ms keep each call outside the back-off left by the
 * previous query.
 */
package com.im.imlogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.im.imcore.IMCore;
import com.lorbenix.lmim.LMIMFastStore;
import com.lorbenix.lmim.TestIM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * queryIMConfig against the stub server. Alone in its class: the back-off (3 s base) runs on the wall
 * clock from the query that the login made.
 */
@RunWith(RobolectricTestRunner.class)
public class IMConfigQueryTest {
    @Test
    public void configReachesCoreThenBackOffThenUnknownTokenExpires() throws Exception {
        TestIM.login("alice");
        IMBaseHelper helper = IMBaseHelper.getInstance();
        String token = IMCore.getIMToken("alice");
        Thread.sleep(3100); // past the back-off of the login's query

        // the query clears the core's server config; only the answer lets the core connect again
        IMCore.disconnect(false);
        // 0 only means the query was started; the answer arrives later.
        assertEquals(0, helper.queryIMConfig("alice", token));
        TestIM.await(() -> IMCore.isConnected() && !helper.isQueryIMConfigPending());
        // -11 is the back-off refusal, since the previous query has only just finished.
        assertEquals(-11, helper.queryIMConfig("alice", token));

        Thread.sleep(3100);
        // The token must be cached before the test can show that the expired token removes it.
        assertNotNull(LMIMFastStore.sharedInstance().loadCMIMTokenFromCache("alice"));
        IMCore.setIMToken("alice", "expired-token");
        assertEquals(0, helper.queryIMConfig("alice", "expired-token"));
        // the plugin drops its cache, the core its token and connection
        TestIM.await(() -> LMIMFastStore.sharedInstance().loadCMIMTokenFromCache("alice") == null && !IMCore.isConnected());
        assertNull(IMCore.getIMToken("alice"));
    }
}
