// Stand-in for the outside parser of the upload server's JSON answer.
package upload;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;

public final class LogBatchResponse {
    /** How long to wait before the next upload; 0 when the answer does not say. */
    public final long nextRequestWaitMillis;

    private LogBatchResponse(long nextRequestWaitMillis) {
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }

    public static LogBatchResponse parse(Reader reader) throws IOException {
        try {
            JsonObject body = JsonParser.parseReader(reader).getAsJsonObject();
            JsonElement wait = body.get("nextRequestWaitMillis");
            return new LogBatchResponse(wait == null ? 0L : wait.getAsLong());
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            throw new IOException("Bad upload response", e);
        }
    }
}
