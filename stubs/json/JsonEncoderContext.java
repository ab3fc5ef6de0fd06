// Stand-in for the outside streaming JSON encoder that writes values through configured encoders.
package json;

import com.google.gson.Gson;

import encoding.EncodeException;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public final class JsonEncoderContext {
    /** Writes a value as a JSON object: its fields through {@link #add(String, Object)}. */
    public interface ObjectEncoder {
        void encode(Object value, JsonEncoderContext context) throws IOException, EncodeException;
    }

    /** Writes a value as one JSON value through {@link #add(Object)}. */
    public interface ValueEncoder {
        void encode(Object value, JsonEncoderContext context) throws IOException, EncodeException;
    }

    private static final Gson GSON = new Gson();

    public final Writer writer;
    private final Map<Class<?>, ObjectEncoder> objectEncoders;
    private final Map<Class<?>, ValueEncoder> valueEncoders;
    private final ObjectEncoder fallbackEncoder;
    private final boolean ignoreNullValues;
    private boolean firstField;
    private boolean closed;

    public JsonEncoderContext(Writer writer, Map<Class<?>, ObjectEncoder> objectEncoders,
            Map<Class<?>, ValueEncoder> valueEncoders, ObjectEncoder fallbackEncoder, boolean ignoreNullValues) {
        this.writer = writer;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    /** Writes one value: null, strings, numbers and booleans as they are, iterables as arrays, other values by their encoder. */
    public JsonEncoderContext add(Object value) throws IOException, EncodeException {
        if (closed) {
            throw new IllegalStateException("Encoder context is closed");
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            writer.write(GSON.toJson(value));
        } else if (value instanceof Iterable) {
            writer.write('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) {
                    writer.write(',');
                }
                first = false;
                add(item);
            }
            writer.write(']');
        } else if (valueEncoders.containsKey(value.getClass())) {
            valueEncoders.get(value.getClass()).encode(value, this);
        } else {
            ObjectEncoder encoder = objectEncoders.getOrDefault(value.getClass(), fallbackEncoder);
            if (encoder == null) {
                throw new EncodeException("No encoder for " + value.getClass().getName());
            }
            boolean outerFirst = firstField;
            firstField = true;
            writer.write('{');
            encoder.encode(value, this);
            writer.write('}');
            firstField = outerFirst;
        }
        return this;
    }

    /** Writes one field of the object being encoded; a null value is left out when the config says so. */
    public JsonEncoderContext add(String name, Object value) throws IOException, EncodeException {
        if (value == null && ignoreNullValues) {
            return this;
        }
        if (!firstField) {
            writer.write(',');
        }
        firstField = false;
        writer.write(GSON.toJson(name));
        writer.write(':');
        return add(value);
    }

    /** Ends the document; the writer stays open for the caller to flush. */
    public void close() {
        closed = true;
    }
}
