// Stand-in for the IM server and the app's own server: one client's IM connection (DESIGN.md section 4).
package imserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One client of the IM port, on its own thread: UTF-8, one JSON object a line. The first line must
 * be {"type":"auth",…}; a failed auth, anything else before auth or a line that is not a JSON
 * object closes the connection. After auth it takes "msg" and "room" lines.
 */
final class IMConnection implements Runnable {
    private final IMStubServer server;
    private final Socket socket;
    private final OutputStream out;
    volatile String uid;

    IMConnection(IMStubServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    @Override
    public void run() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isBlank()) {
                    continue;
                }
                JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                String type = IMStubServer.str(o, "type");
                if ("auth".equals(type)) {
                    if (!auth(IMStubServer.str(o, "uid"), IMStubServer.str(o, "token"))) {
                        return;
                    }
                } else if (uid == null) {
                    return;
                } else if ("msg".equals(type)) {
                    JsonElement msg = o.get("msg");
                    server.route(this, msg != null && msg.isJsonObject() ? msg.getAsJsonObject() : null);
                } else if ("room".equals(type)) {
                    send(server.room(uid, o));
                }
            }
        } catch (IOException | RuntimeException e) {
            // the connection ends
        } finally {
            close();
        }
    }

    /** Answers the auth line; on success this becomes uid's connection and closes the previous one. */
    private boolean auth(String newUid, String token) {
        boolean ok = !newUid.isEmpty() && token.equals(server.tokens.get(newUid));
        JsonObject answer = new JsonObject();
        answer.addProperty("type", "auth");
        answer.addProperty("code", ok ? 200 : 401);
        send(answer);
        if (ok) {
            if (uid != null && !uid.equals(newUid)) {
                server.conns.remove(uid, this);
            }
            uid = newUid;
            IMConnection old = server.conns.put(newUid, this);
            if (old != null && old != this) {
                old.close();
            }
        }
        return ok;
    }

    /** Writes one line; a failed write closes the connection. */
    void send(JsonObject o) {
        byte[] line = (IMStubServer.GSON.toJson(o) + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            try {
                out.write(line);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        server.open.remove(this);
        String u = uid;
        if (u != null) {
            server.conns.remove(u, this);
        }
    }
}
