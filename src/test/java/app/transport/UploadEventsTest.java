/*
 * Tests CallbackDispatcher.uploadEvents against a local HttpServer with three paths: one that
 * answers with gzipped JSON, one that redirects and one that returns 404. Each upload builds a
 * JSON encoder that knows only LogBatch, wraps it in an UploadBackend and sends an UploadRequest.
 * The /ok handler records the decompressed request body and four headers in a shared map that the
 * assertions read afterwards. A second test covers failures that happen before any answer arrives:
 * a refused connection gives 500, and a value that cannot be encoded gives 400.
 */
package app.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cct.UploadBackend;
import cct.UploadRequest;
import holders.ObjectHolder;
import json.JsonEncoderConfig;
import json.JsonEncoderContext;
import model.UploadResponse;
import upload.LogBatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UploadEventsTest {
    /**
     * Filled by the /ok handler on the server thread and read by the test after upload returns; a
     * later request to /ok overwrites the earlier entries.
     */
    private final Map<String, String> seen = new HashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the real port is read into base only after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            // The body is read through GZIPInputStream, so an upload that was not gzip-compressed
            // would fail here instead of being recorded.
            seen.put("body", new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8));
            for (String header : List.of("Content-Encoding", "Content-Type", "Accept-Encoding", "X-Goog-Api-Key")) {
                seen.put(header, exchange.getRequestHeaders().getFirst(header));
            }
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (OutputStream out = new GZIPOutputStream(gzipped)) {
                // The wait time is sent as a JSON string and compressed, so the client has to
                // decompress the answer and parse "1234" into the long 1234.
                out.write("{\"nextRequestWaitMillis\":\"1234\"}".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            reply(exchange, 200, gzipped.toByteArray());
        });
        server.createContext("/moved", exchange -> {
            // The handler reads base when the request arrives, after startServer has set it, so
            // the redirect points back at /ok on the same port.
            exchange.getResponseHeaders().add("Location", base + "/ok");
            reply(exchange, 302, new byte[0]);
        });
        server.createContext("/gone", exchange -> reply(exchange, 404, new byte[0]));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void uploadsGzipJsonAndReadsTheAnswer() throws IOException {
        UploadResponse ok = upload(base + "/ok", "key-1", new LogBatch(List.of("a", 1)));
        assertEquals(200, ok.code);
        assertEquals(1234L, ok.nextRequestWaitMillis);
        assertNull(ok.redirectUrl);
        assertEquals("{\"logRequest\":[\"a\",1]}", seen.get("body"));
        assertEquals("gzip", seen.get("Content-Encoding"));
        assertEquals("application/json", seen.get("Content-Type"));
        assertEquals("gzip", seen.get("Accept-Encoding"));
        assertEquals("key-1", seen.get("X-Goog-Api-Key"));

        // Passing a null key checks that an upload without an API key still goes out; the 302
        // answer yields its Location as redirectUrl and no wait time, so 0.
        UploadResponse moved = upload(base + "/moved", null, new LogBatch(List.of()));
        assertEquals(302, moved.code);
        assertEquals(new URL(base + "/ok"), moved.redirectUrl);
        assertEquals(0L, moved.nextRequestWaitMillis);

        assertEquals(404, upload(base + "/gone", null, new LogBatch(List.of())).code);
    }

    @Test
    public void failuresBeforeTheAnswerGiveTheirCodes() throws IOException {
        int closedPort;
        // A port is bound and then closed at once, so a connection to it is refused and the upload
        // ends in code 500.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(500, upload("http://127.0.0.1:" + closedPort + "/ok", null, new LogBatch(List.of())).code);

        // A value that no encoder knows fails the encoding.
        assertEquals(400, upload(base + "/ok", null, new LogBatch(List.of(new Object()))).code);
    }

    /**
     * The only object encoder writes a LogBatch's logRequests under the key logRequest, so
     * List.of("a", 1) becomes {"logRequest":["a",1]}, and a plain Object inside the list has no
     * encoder.
     */
    private static UploadResponse upload(String url, String apiKey, LogBatch batch) throws IOException {
        Map<Class<?>, JsonEncoderContext.ObjectEncoder> objectEncoders =
                Map.of(LogBatch.class, (value, context) -> context.add("logRequest", ((LogBatch) value).logRequests));
        JsonEncoderConfig config = new JsonEncoderConfig(objectEncoders, Map.of(), null, true);
        UploadBackend backend = new UploadBackend(5000, new ObjectHolder(config));
        return new CallbackDispatcher(0, backend).uploadEvents(new UploadRequest(new URL(url), apiKey, batch));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        // For HttpServer a length of -1 means no response body, whereas 0 would mean a chunked
        // body of unknown length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
