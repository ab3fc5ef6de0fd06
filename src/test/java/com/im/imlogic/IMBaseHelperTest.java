/*
 * Exercises IMBaseHelper, the singleton that the shared fixture sets up with an application and,
 * once only, an app id with a release and a debug key. The tests cover its file helpers and their
 * negative error codes, app and device facts read through Robolectric, the cache, log and media
 * paths it creates, DNS and SIM readings, the signed common HTTP parameters, and the hash and hex
 * helpers. Because the helper keeps its id and keys for the whole process, setUp sets them only
 * when none are present, and tests that change shared state restore it in finally blocks.
 */
package com.im.imlogic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class IMBaseHelperTest {
    /**
     * The same three values are set in setUp and checked in the signature and key tests, so they
     * must stay in step.
     */
    private static final String APP_ID = "app-1", REL = "rel-key", DBG = "dbg-key";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final IMBaseHelper h = IMBaseHelper.getInstance();

    @Before
    public void setUp() {
        h.setApplication(RuntimeEnvironment.getApplication());
        // A second setIMAppIDKey throws IllegalArgumentException (see appIdKeyIsSetOnlyOnce), so
        // the id is set only while the singleton has none.
        if (h.getAppID() == null) {
            h.setIMAppIDKey(APP_ID, REL, DBG);
        }
    }

    /**
     * Uppercase hex SHA-1, the form expected from both getAppSignSHA1 and the sign parameter.
     */
    private static String sha1Upper(byte[] b) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(b));
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void fileHelpersWriteAppendReadAndRemove() throws Exception {
        String f = tmp.getRoot() + "/a.bin";
        assertEquals(0, IMBaseHelper.writeFileBuffer(f, utf8("hello"), 0, 5, false));
        // With append set, offset 1 and length 2 take "hi" out of "xhix", so the file grows from
        // "hello" to "hellohi".
        assertEquals(0, IMBaseHelper.writeFileBuffer(f, utf8("xhix"), 1, 2, true));
        assertEquals("hellohi", new String(IMBaseHelper.readFileBuffer(f, 1024), StandardCharsets.UTF_8));
        // Without append the file is replaced, leaving only "ab".
        assertEquals(0, IMBaseHelper.writeFileBuffer(f, utf8("ab"), 0, 2, false));
        assertEquals("ab", new String(IMBaseHelper.readFileBuffer(f, 1024), StandardCharsets.UTF_8));
        assertEquals(0, IMBaseHelper.removeFile(f));
        assertFalse(new File(f).exists());
        assertEquals(0, IMBaseHelper.removeFile(f)); // missing file: not an error

        File d = tmp.newFolder("d");
        assertTrue(new File(d, "sub/deep").mkdirs());
        Files.write(new File(d, "sub/deep/x").toPath(), utf8("x"));
        Files.write(new File(d, "y").toPath(), utf8("y"));
        // With false the contents are removed down through the nested folders but the directory
        // stays; with true the directory itself goes too.
        assertEquals(0, IMBaseHelper.removeDirectory(d.getPath(), false));
        assertTrue(d.isDirectory());
        assertEquals(0, d.list().length);
        assertEquals(0, IMBaseHelper.removeDirectory(d.getPath(), true));
        assertFalse(d.exists());
    }

    @Test
    public void fileHelpersErrorCodesAndLimits() throws Exception {
        String f = tmp.getRoot() + "/e.bin";
        byte[] ten = new byte[10];
        // Error codes in order: -1 for an empty path, -2 for an empty buffer, -3 for an offset
        // outside the buffer, -4 when offset plus length passes the end (8 + 3 = 11 > 10) or
        // length is 0, and -10 when the file cannot be opened; 8 + 2 = 10 fits exactly.
        assertEquals(-1, IMBaseHelper.writeFileBuffer("", ten, 0, 1, false));
        assertEquals(-2, IMBaseHelper.writeFileBuffer(f, new byte[0], 0, 1, false));
        assertEquals(-3, IMBaseHelper.writeFileBuffer(f, ten, 10, 0, false));
        assertEquals(-3, IMBaseHelper.writeFileBuffer(f, ten, -1, 1, false));
        assertEquals(-4, IMBaseHelper.writeFileBuffer(f, ten, 8, 3, false));
        assertEquals(-4, IMBaseHelper.writeFileBuffer(f, ten, 0, 0, false));
        assertEquals(0, IMBaseHelper.writeFileBuffer(f, ten, 8, 2, false));
        assertEquals(-10, IMBaseHelper.writeFileBuffer(tmp.getRoot() + "/no/such/dir/f", ten, 0, 1, false));

        // 0 < size < MaxLength
        assertEquals(0, IMBaseHelper.writeFileBuffer(f, new byte[1024], 0, 1024, false));
        // A read succeeds only when the file size is strictly below the limit: 1024 bytes is
        // refused with a limit of 1024 and read with 1025.
        assertNull(IMBaseHelper.readFileBuffer(f, 1024));
        assertEquals(1024, IMBaseHelper.readFileBuffer(f, 1025).length);
        assertNull(IMBaseHelper.readFileBuffer(tmp.newFile().getPath(), 1024)); // empty file
        assertNull(IMBaseHelper.readFileBuffer(tmp.getRoot() + "/missing", 1024));
        assertNull(IMBaseHelper.readFileBuffer(tmp.getRoot().getPath(), 1024)); // a directory

        assertEquals(-1, IMBaseHelper.removeFile(""));
        // A directory path gives -2, and the regular file written earlier is still there.
        assertEquals(-2, IMBaseHelper.removeFile(tmp.getRoot().getPath()));
        assertTrue(new File(f).exists());
        assertEquals(-1, IMBaseHelper.removeDirectory("", true));
        // A path naming a file is not a directory, so the call returns 0 and deletes nothing.
        assertEquals(0, IMBaseHelper.removeDirectory(f, true)); // not a directory: left alone
        assertTrue(new File(f).exists());
    }

    @Test
    public void appAndDeviceFacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.lorbenix.lmim", h.getAppPackage());
        assertEquals("1.0.0", h.getAppVersionName());
        assertEquals(1, h.getAppVersionCode());

        byte[] cert = utf8("lmim-test-certificate");
        // Installs a single signature on the shadow package info; the helper is expected to give
        // the uppercase SHA-1 of that signature's bytes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(cert)};
        assertEquals(sha1Upper(cert), h.getAppSignSHA1());

        assertEquals("15", h.getSystemVersion());
        Locale saved = Locale.getDefault();
        try {
            // The language follows the default locale, which is put back in finally so later tests
            // see the original one.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("de", h.getSystemLanguage());
        } finally {
            Locale.setDefault(saved);
        }

        assertFalse(h.isPad());
        // Adding the large screen qualifier is what makes isPad turn true.
        RuntimeEnvironment.setQualifiers("+large");
        assertTrue(h.isPad());
    }

    @Test
    public void cacheLogAndMediaPaths() {
        // The cache root is IM under the app's cache directory, and the getters create the
        // directories they return.
        String base = RuntimeEnvironment.getApplication().getCacheDir().getPath() + "/IM";
        assertEquals(base, h.getCachePath());
        assertTrue(new File(base).isDirectory());
        assertEquals(base + "/logs", h.getLogPath());
        assertEquals(base + "/logs_2", h.getLogPath(2));
        assertTrue(new File(base + "/logs").isDirectory());
        assertTrue(new File(base + "/logs_2").isDirectory());

        // The expected media directory contains today's date string, formed the same way the
        // helper forms it.
        String today = IMBaseHelper.getTodayString('\0');
        Set<String> names = new HashSet<>();
        // Types 1 to 8 index IM_MEDIA_FILE_DIRECTORY_NAMES; 0 and 9 fall outside that range and
        // give null.
        for (int t = 1; t <= 8; t++) {
            String dir = base + "/remote/" + IMConfig.IM_MEDIA_FILE_DIRECTORY_NAMES[t] + "/" + today + "/";
            String name = h.getCacheMediaFileName(true, t, "u1", "u2", "jpg");
            assertTrue(name, name.startsWith(dir) && name.endsWith(".jpg"));
            assertTrue(new File(dir).isDirectory());
            names.add(name);
        }
        // Asking again for type 1 still adds a ninth distinct name, so two calls with the same
        // arguments never produce the same file name.
        names.add(h.getCacheMediaFileName(true, 1, "u1", "u2", "jpg"));
        assertEquals(9, names.size());
        assertTrue(h.getCacheMediaFileName(false, 2, "u1", "u2", "png").startsWith(base + "/local/"));
        assertNull(h.getCacheMediaFileName(true, 0, "u1", "u2", "jpg"));
        assertNull(h.getCacheMediaFileName(true, 9, "u1", "u2", "jpg"));
    }

    @Test
    public void localDnsListsTheNameServersOfResolvConf() throws Exception {
        StringBuilder expected = new StringBuilder();
        int n = 0;
        // The expected text comes from the host's /etc/resolv.conf: each nameserver line becomes
        // "[net.dnsN]: [address]", numbered from 1 and joined with newlines.
        for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
            String[] w = line.trim().split("\\s+");
            if (w.length > 1 && w[0].equals("nameserver")) {
                expected.append(n == 0 ? "" : "\n").append("[net.dns").append(++n).append("]: [").append(w[1]).append("]");
            }
        }
        assertEquals(expected.toString(), h.getLocalDns());
    }

    @Test
    public void simNamesFromOperatorCodes() {
        // Codes with no known name, such as 99999 or the three-digit 460, are skipped; the names
        // of the known codes are joined with commas in input order, and when none is known the
        // result is empty.
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "46000,99999,310410");
        assertEquals("China Mobile,AT&T", new IMBaseHelper.IMSimCardInfo(true).getSimNames());
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "99999,460");
        assertEquals("", new IMBaseHelper.IMSimCardInfo(true).getSimNames());
    }

    @Test
    public void httpCommonParamsAreSigned() throws Exception {
        // appKey and appkey both carry the release key, appVer is the version code as text, and
        // sign is the uppercase SHA-1 of appId|appKey|timestamp|nonce.
        Map<String, String> p = h.getHttpCommonParams();
        assertEquals(APP_ID, p.get("appId"));
        assertEquals(REL, p.get("appKey"));
        assertEquals(REL, p.get("appkey"));
        assertEquals("com.lorbenix.lmim", p.get("appPkg"));
        assertEquals("1", p.get("appVer"));
        assertEquals("2", p.get("devType"));
        String signed = APP_ID + "|" + REL + "|" + p.get("timestamp") + "|" + p.get("nonce");
        assertEquals(sha1Upper(utf8(signed)), p.get("sign"));
        // Each call draws a new nonce, so two calls never sign the same string.
        assertNotEquals(p.get("nonce"), h.getHttpCommonParams().get("nonce"));
    }

    @Test
    public void sha1HexAndCrc32Helpers() {
        // getSHA1 on bytes gives lowercase hex, while on a String it gives uppercase; an empty
        // input gives null.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", IMBaseHelper.getSHA1(utf8("abc")));
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", IMBaseHelper.getSHA1("abc"));
        assertNull(IMBaseHelper.getSHA1(""));
        // Every byte becomes two lowercase hex digits, zero-padded, so 0x0A, 0xFF and 0 become
        // "0aff00"; an empty array gives null.
        assertEquals("0aff00", IMBaseHelper.byte2hex(new byte[] {0x0A, (byte) 0xFF, 0}));
        assertNull(IMBaseHelper.byte2hex(new byte[0]));

        String s = "héllo, 世界";
        CRC32 crc = new CRC32();
        crc.update(utf8(s));
        // The result is the CRC32 of the UTF-8 bytes cast to int, and the CRC32 of no bytes is 0.
        assertEquals((int) crc.getValue(), IMBaseHelper.getStringCRC32(s));
        assertEquals(0, IMBaseHelper.getStringCRC32(""));
    }

    @Test
    public void appIdKeyIsSetOnlyOnce() {
        assertThrows(IllegalArgumentException.class, () -> h.setIMAppIDKey("app-2", "rel-2", "dbg-2"));
        assertEquals(APP_ID, h.getAppID());
        assertEquals(REL, h.getAppKEY());
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        // In debug mode getAppKEY returns the debug key; the flag lives on the shared config, so
        // it is reset in finally.
        config.mIsDebugMode = true;
        try {
            assertEquals(DBG, h.getAppKEY());
        } finally {
            config.mIsDebugMode = false;
        }
    }
}
