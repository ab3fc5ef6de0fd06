/*
 * Tests uploadUserLogByParams end to end against the test server: the logs are zipped together
 * with an extra file, uploaded through the upload URLs in the params, and reported. The zip is
 * then fetched from the reported dlUrl and its entries checked. A second call within the minute
 * must start nothing, which the test checks by counting reports after a short wait.
 */
package com.im.imlogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.imcore.IMCore;
import com.lorbenix.lmim.TestIM;

import imserver.IMStubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** uploadUserLogByParams: zip, upload, report, at most once a minute (the server's command is in IMUploadTest). */
@RunWith(RobolectricTestRunner.class)
public class IMUserLogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void logsAreZippedUploadedAndReportedOnceAMinute() throws Exception {
        IMStubServer server = TestIM.start();
        TestIM.login("alice");
        IMCore.writeLogContent(true, "a line to upload");
        File extra = tmp.newFile();
        Files.writeString(extra.toPath(), "an extra file");
        String base = server.baseUrl();
        // The params point the upload, download and report steps at the test server's own paths.
        Map<String, String> params = Map.of("ultype", "s3", "ulurl", base + "/im/upload/token", "dlurl", base + "/files/",
                "rpurl", base + "/im/v2/upload/report");

        // The third argument maps a local file path to the entry name it gets inside the zip.
        IMBaseHelper.getInstance().uploadUserLogByParams(params, null, Map.of(extra.getPath(), "extra/notes.txt"));
        Map<String, String> report = TestIM.await(() -> server.reports("/im/v2/upload/report").stream().findFirst().orElse(null));
        assertEquals("0", report.get("ecode"));
        Map<String, String> zip = IMUploadTest.unzip(IMUploadTest.http(report.get("dlUrl"), false));
        assertTrue(zip.entrySet().stream().anyMatch(e -> e.getKey().startsWith("IM/logs/") && e.getValue().contains("a line to upload")));
        assertEquals("an extra file", zip.get("extra/notes.txt"));

        // within the minute a second call starts nothing: no second upload, no second report
        IMBaseHelper.getInstance().uploadUserLogByParams(params, null, null);
        // The two-second wait gives a second upload time to report if it had wrongly started; the
        // count must stay at one.
        Thread.sleep(2000);
        assertEquals(1, server.reports("/im/v2/upload/report").size());
    }
}
