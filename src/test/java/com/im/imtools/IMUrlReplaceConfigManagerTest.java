/*
 * Tests the URL replacement config manager against the stub server that TestIM starts. Listener
 * answers collect in a thread-safe list, and answer(n) pumps the main looper until the nth answer
 * has arrived, so answers are read in the order they came. The first test counts HTTP requests to
 * /im/urlreplace through the debug report listener while three queries wait, then reads each
 * lookup of the config now held. The second points the SDK host at a server with an unusable
 * format version and then at a stopped one, and checks that a later query fetches again. Both
 * tests call release on the shared singleton before querying.
 */
package com.im.imtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.im.imhttp.IMHttpRequest;
import com.im.imlogic.LVIMSDK;
import com.im.imtools.IMUrlReplaceConfigManager.CMUrlReplaceConfigData;
import com.im.imtools.IMUrlReplaceConfigManager.CMUrlReplaceUrlData;
import com.lorbenix.lmim.TestIM;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The URL replacement config: fetched once from the SDK host for every waiting listener, then looked up. */
@RunWith(RobolectricTestRunner.class)
public class IMUrlReplaceConfigManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final IMUrlReplaceConfigManager mManager = IMUrlReplaceConfigManager.sharedInstance();
    /**
     * Each entry holds the listener's six arguments in order: error code, wifi flag, country, mcc,
     * mnc and config data. It is copy-on-write because the test thread reads it while listener
     * calls add to it.
     */
    private final List<Object[]> mAnswers = new CopyOnWriteArrayList<>();
    private final IMUrlReplaceConfigManager.CMUrlReplaceConfigQueryListener mListener =
            (error, wifi, country, mcc, mnc, data) -> mAnswers.add(new Object[] {error, wifi, country, mcc, mnc, data});

    /**
     * Waits through TestIM.await, which fails the test after ten seconds; n counts from 1, so
     * answer(1) is the first listener call.
     */
    private Object[] answer(int n) {
        TestIM.await(() -> mAnswers.size() >= n);
        return mAnswers.get(n - 1);
    }

    /** What data gives for the original URL old of urlreplace.json. */
    private static CMUrlReplaceUrlData replace(Object data, String old) {
        // Linear search of the replace pairs by their original URL, giving null when none matches,
        // so callers only ask for URLs the config lists.
        for (Pair<String, CMUrlReplaceUrlData> pair : ((CMUrlReplaceConfigData) data).mReplaces) {
            if (pair.first.equals(old)) {
                return pair.second;
            }
        }
        return null;
    }

    /**
     * The backup list of the im URL, which is the entry every lookup below is compared by.
     */
    private static List<String> im(Object data) {
        return replace(data, "https://im.example.com/im").mBackupUrls;
    }

    @Test
    public void queryFetchesOnceForAllWaitingListenersAndFillsTheLookups() {
        TestIM.start();
        TelephonyManager phone = mContext.getSystemService(TelephonyManager.class);
        // The assertions below expect mcc 460 and mnc 00 from this subscriber ID, that is, its
        // first three digits and the next two.
        shadowOf(phone).setSubscriberId("460001234567890");
        shadowOf(phone).setSimCountryIso("us");
        AtomicInteger fetches = new AtomicInteger();
        // The debug report listener is global state, so the previous one is kept here and put back
        // in finally for other tests.
        IMDebuger.IMDebugReportListener saved = IMDebuger.mReportListener;
        IMDebuger.mReportListener = new IMDebuger.IMDebugReportListener() {
            public void onIMReportDnsResult(boolean q, IMDebuger.IMDebugContext c, String d, String t, String ip, String[] ips, long cost) {}
            public void onIMReportPingResult(boolean q, IMDebuger.IMDebugContext c, IMPingTest.CMPingContext p) {}
            public void onIMReportHttpRequest(boolean q, IMDebuger.IMDebugContext c, IMHttpRequest.CMHttpMonitorData m) {
                // Only requests for the config itself are counted, so other HTTP traffic from the
                // SDK in the meantime leaves the total alone.
                if (m.url.endsWith("/im/urlreplace")) {
                    fetches.incrementAndGet();
                }
            }
        };
        try {
            mManager.release();
            // All three queries are made before the looper runs, so they all wait on one fetch.
            for (int i = 0; i < 3; i++) {
                mManager.queryConfig(mContext, mListener);
            }
            for (int i = 1; i <= 3; i++) {
                Object[] a = answer(i);
                assertEquals(0, a[0]);
                assertFalse((Boolean) a[1]); // Robolectric's network is mobile
                assertEquals("us", a[2]);
                assertEquals("460", a[3]);
                assertEquals("00", a[4]);
                // Every waiting listener gets the same data: the entry chosen for this SIM's mcc
                // and mnc.
                assertEquals(List.of("https://backup-46000.example.com/im"), im(a[5]));
            }
            mManager.queryConfig(mContext, mListener); // answered from the config already held
            assertEquals(0, answer(4)[0]);
            // Four queries but one request: the three waiting queries shared it, and the fourth
            // was answered from memory.
            assertEquals(1, fetches.get());
        } finally {
            IMDebuger.mReportListener = saved;
        }

        // These lookups read the config held since the fetch above; each expected list is what
        // urlreplace.json gives for that key.
        assertEquals(List.of("https://backup-us.example.com/im", "https://backup-def.example.com/im"), im(mManager.getWrapUrlDataByCountry("us")));
        assertEquals(List.of("https://backup-any.example.com/im"), im(mManager.getWrapUrlDataByCountry("310")));
        assertEquals(List.of("https://backup-wifi.example.com/im"), im(mManager.getWrapUrlDataByMobile(null, null)));
        assertEquals(List.of("https://backup-imsi.example.com/im"), im(mManager.getWrapUrlDataByMobileIMSI("460001234567890")));
        assertEquals(List.of("https://backup-imsi-any.example.com/im"), im(mManager.getWrapUrlDataByMobileIMSI(null)));
        assertEquals(List.of("https://backup-wifi-us.example.com/im"), im(mManager.getWrapUrlDataByWifi("us")));
        // The default data also holds other replaced URLs; the upload one is checked for its
        // backups and its allowed methods.
        CMUrlReplaceConfigData def = mManager.getWrapUrlDataDefault();
        assertEquals(List.of("https://backup-def.example.com/im"), im(def));
        CMUrlReplaceUrlData up = replace(def, "https://upload.example.com/files");
        assertEquals(List.of("https://backup-up.example.com/files"), up.mBackupUrls);
        assertTrue(up.isEnableGet() && up.isEnablePost()); // methods.up = 3
    }

    @Test
    public void badConfigOrNoServerGivesErrorAndNextQueryFetchesAgain() throws Exception {
        String base = TestIM.start().baseUrl();
        // Port 0 lets the system pick a free port, which is read back through getAddress below.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", x -> {
            // Every request gets this same 200 answer, whatever its path.
            byte[] body = "{\"tm\":1,\"fvers\":[\"2\"]}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        bad.start();
        String badBase = "http://127.0.0.1:" + bad.getAddress().getPort();
        try {
            mManager.release();
            // Queries now go to the bad server; the finally block puts the stub server back
            // whatever fails.
            LVIMSDK.sharedInstance().setHost(badBase);
            mManager.queryConfig(mContext, mListener);
            assertEquals(-4, answer(1)[0]); // no format version "1"
            // Stopping the server leaves the host pointing at a port where nobody answers, ready
            // for the next query.
            bad.stop(0);
            mManager.queryConfig(mContext, mListener);
            assertEquals(-20000, answer(2)[0]); // nothing answered
        } finally {
            bad.stop(0);
            LVIMSDK.sharedInstance().setHost(base);
        }
        // Back on the stub server, a new query fetches again and succeeds, so neither failure left
        // a config behind.
        mManager.queryConfig(mContext, mListener);
        assertEquals(0, answer(3)[0]);
    }
}
