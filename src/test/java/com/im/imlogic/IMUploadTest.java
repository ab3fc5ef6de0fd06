/*
 * Tests the uploads to the test server's file store and the server's uploadlog command. Each
 * upload is started through IMUploaderHelper, which returns 0 once the upload has begun, and
 * reports its end to a listener that completes a CompletableFuture with either the uploader
 * context or a failure text. The stored file is then fetched back over HTTP from the URL the
 * upload answered and compared byte for byte. A missing local file is refused with a negative code
 * before any request is made.
 */
package com.im.imlogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.imcore.IMCore;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imhttp.IMHttpUploadFile;
import com.im.imlogic.uploader.IMUploadListener;
import com.im.imlogic.uploader.IMUploaderContext;
import com.im.imlogic.uploader.IMUploaderHelper;
import com.lorbenix.lmim.TestIM;

import imserver.IMStubServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The uploads to the stub server's file store, and the server's uploadlog command. */
@RunWith(RobolectricTestRunner.class)
public class IMUploadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The body of the answer to a GET, or a POST when post. */
    static byte[] http(String url, boolean post) throws Exception {
        // A POST sends an empty body: opening and closing the output stream is enough to send the
        // request.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (post) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().close();
        }
        // HttpURLConnection throws on error statuses here, so the helper returns only the body of
        // a successful answer.
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Each entry of a zip and its text. */
    static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // readAllBytes reads just the current entry, which getNextEntry has positioned the
            // stream on.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private File file(String content) throws Exception {
        File f = tmp.newFile();
        Files.writeString(f.toPath(), content);
        return f;
    }

    /** Waits for the upload's end and checks that its download URL serves the file. */
    private static void assertStored(CompletableFuture<Object> done, File f) throws Exception {
        // On failure the future holds the "code message" text, which then appears in the assertion
        // message.
        Object result = TestIM.await(() -> done.getNow(null));
        assertTrue("failed: " + result, result instanceof IMUploaderContext);
        // fdl is the download URL the upload answered; fetching it must give back the exact bytes
        // of the local file.
        assertArrayEquals(Files.readAllBytes(f.toPath()), http(((IMUploaderContext) result).mUploadModel.data.fdl, false));
    }

    private static IMUploadListener listener(CompletableFuture<Object> done) {
        return new IMUploadListener() {
            public void onIMUploadFailed(IMUploaderContext c, int errorCode, String errorMessage, int resultCode, String resultMessage) {
                done.complete(errorCode + " " + errorMessage);
            }

            public void onIMUploadSuccessed(IMUploaderContext c) {
                done.complete(c);
            }

            public void onIMUploadProgress(IMUploaderContext c) {}
        };
    }

    @Test
    public void imageAndUserLogGoToAS3ByTokenAndPut() throws Exception {
        TestIM.login("alice");
        File image = file("jpeg bytes");
        CompletableFuture<Object> done = new CompletableFuture<>();
        assertEquals(0, IMUploaderHelper.uploadImageFileToAS3(IMUploaderHelper.IM_UPLOAD_SERVICE_PRIVATE, "file://" + image, listener(done)));
        assertStored(done, image);

        File log = file("zipped log");
        CompletableFuture<Object> logDone = new CompletableFuture<>();
        assertEquals(0, IMUploaderHelper.uploadUserLogToAS3("file://" + log, listener(logDone), true));
        assertStored(logDone, log);
    }

    @Test
    public void fileToIMServerAnswersTheUrlsOfTheStoredFile() throws Exception {
        TestIM.login("alice");
        File f = file("a file for the IM server");
        CompletableFuture<Object[]> done = new CompletableFuture<>();
        assertEquals(0, IMUploaderHelper.uploadFileToIMServer(IMUploaderHelper.IM_UPLOAD_SERVICE_PRIVATE, IMUploaderHelper.IM_UPLOAD_FILE_FILE,
                "file://" + f, "txt", 1f, null, new IMHttpUploadFile.CMHttpUploadIMFileListener() {
                    public void onCMHttpUploadIMFileSuccessed(int code, String thumbUrl, String url) {
                        done.complete(new Object[] {code, thumbUrl, url});
                    }

                    public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                        done.complete(new Object[] {"failed"});
                    }
                }));
        Object[] a = TestIM.await(() -> done.getNow(null));
        // On success the server answers code 200, and both the thumbnail URL and the file URL
        // serve the uploaded bytes.
        assertEquals(200, a[0]);
        assertArrayEquals(Files.readAllBytes(f.toPath()), http((String) a[1], false));
        assertArrayEquals(Files.readAllBytes(f.toPath()), http((String) a[2], false));
    }

    @Test
    public void missingFileFailsBeforeAnyRequest() {
        TestIM.login("alice");
        String missing = "file://" + tmp.getRoot() + "/missing.jpg";
        // The two upload paths use different codes for a missing file, -7 and -8, both returned
        // before any request; the second call needs no listener because it never gets that far.
        assertEquals(-7, IMUploaderHelper.uploadImageFileToAS3(IMUploaderHelper.IM_UPLOAD_SERVICE_PRIVATE, missing, listener(new CompletableFuture<>())));
        assertEquals(-8, IMUploaderHelper.uploadFileToIMServer(IMUploaderHelper.IM_UPLOAD_SERVICE_PRIVATE, IMUploaderHelper.IM_UPLOAD_FILE_PICTURE,
                missing, "jpg", 1f, null, null));
    }

    /** Here, not in IMUserLogTest: the log upload is allowed once a minute per process. */
    @Test
    public void uploadlogCommandUploadsAndReportsTheLog() throws Exception {
        IMStubServer server = TestIM.start();
        TestIM.login("alice");
        IMCore.writeLogContent(true, "before the uploadlog command");
        // The admin command asks the server to make the logged-in user's client upload its log;
        // the server answers {"code":200} at once.
        assertEquals("{\"code\":200}", new String(http(server.baseUrl() + "/admin/uploadlog?uid=alice", true), StandardCharsets.UTF_8));

        // The upload itself happens later, so the test waits for the report; ecode 0 marks
        // success, and dlUrl serves a zip whose IM/logs/ entry holds the line written before the
        // command.
        Map<String, String> report = TestIM.await(() -> server.reports("/im/v2/upload/report").stream().findFirst().orElse(null));
        assertEquals("0", report.get("ecode"));
        assertTrue(unzip(http(report.get("dlUrl"), false)).entrySet().stream()
                .anyMatch(e -> e.getKey().startsWith("IM/logs/") && e.getValue().contains("before the uploadlog command")));
    }
}
