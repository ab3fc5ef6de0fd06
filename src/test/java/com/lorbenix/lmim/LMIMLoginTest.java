/*
 * Logs users in through TestIM against the stub server and checks where the IM token comes from.
 * On the first login it comes from the app server, on the next from the LMIMFastStore cache, and
 * it is fetched anew when the server refuses the cached one. Logout must clear the user, the login
 * token, the cache and the connection. A login must send a connect report and a QUERY_IM_CONFIG
 * message report. The tests share one stub server and the SDK singletons, so each one uses its own
 * uid.
 */
package com.lorbenix.lmim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imlogic.LVIMSDK;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login, the IM token cache, logout and the reports, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LMIMLoginTest {
    @Test
    public void imTokenComesFromAppServerAndSecondLoginUsesCache() {
        TestIM.login("alice");
        // The token the core logged in with is the one saved in the cache under alice.
        String token = IMCore.getIMToken("alice");
        assertNotNull(token);
        assertEquals(token, LMIMFastStore.sharedInstance().loadCMIMTokenFromCache("alice"));

        // the core forgets its tokens, as in a new process: the cached token is used again
        IMCore.logout();
        TestIM.login("alice");

        // The token is unchanged after the core forgot it, which the test takes as proof that the
        // second login read it from the cache.
        assertEquals(token, IMCore.getIMToken("alice"));
    }

    @Test
    public void imTokenRefusedByServerRemovesCache() {
        TestIM.start();
        // A token the server does not know, put in the cache before bob has logged in.
        LMIMFastStore.sharedInstance().saveIMTokenToCache("bob", "not-a-token");

        TestIM.login("bob");

        // refused, the cache was dropped and a new token fetched with which the login succeeded
        assertNotEquals("not-a-token", IMCore.getIMToken("bob"));
        // The new token has replaced the refused one in the cache.
        assertEquals(IMCore.getIMToken("bob"), LMIMFastStore.sharedInstance().loadCMIMTokenFromCache("bob"));
    }

    @Test
    public void logoutClearsUserTokenCacheAndConnection() {
        TestIM.login("carol");

        assertEquals(0, LMIMClient.sharedInstance().logout());

        assertNull(LVIMSDK.sharedInstance().getUserID());
        assertNull(LMIMClient.sharedInstance().getLoginUserToken());
        assertNull(LMIMFastStore.sharedInstance().loadCMIMTokenFromCache("carol"));
        assertFalse(IMCore.isConnected());
    }

    @Test
    public void loginReportsConnectionAndQueryStates() {
        TestIM.start();
        // The SDK's own listener is kept and every report is forwarded to it, so recording the
        // reports does not change how the SDK handles them.
        IMBridger.IMReportListener reporter = LVIMSDK.sharedInstance().getReportListener();
        List<IMBridger.IMReportConnState> connStates = new CopyOnWriteArrayList<>();
        List<Map<String, String>> messageStates = new CopyOnWriteArrayList<>();
        LVIMSDK.sharedInstance().setReportListener(new IMBridger.IMReportListener() {
            @Override
            public void onIMReportConnectState(IMBridger.IMReportConnState state) {
                connStates.add(state);
                reporter.onIMReportConnectState(state);
            }

            @Override
            public void onIMReportMessageState(Map<String, String> params) {
                messageStates.add(params);
                reporter.onIMReportMessageState(params);
            }
        });

        TestIM.login("dave");

        // The first connect report has state 0 and the stub server's IM port; start() here only
        // returns the server that is already running.
        IMBridger.IMReportConnState state = connStates.get(0);
        assertEquals(0, state.connstate);
        assertEquals(TestIM.start().imPort(), state.port);
        Map<String, String> query = messageStates.get(0);
        assertEquals("QUERY_IM_CONFIG", query.get("rname"));
        assertEquals(TestIM.APP_ID, query.get("appid"));
        assertEquals("dave", query.get("cuid"));
        // Only its presence is checked, because the delay depends on timing.
        assertNotNull(query.get("monitor_delay"));
    }
}
