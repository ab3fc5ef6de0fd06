// Stand-in for the outside JSON encoder configuration: the encoders per class and the null handling.
package json;

import java.util.Map;

public final class JsonEncoderConfig {
    public final Map<Class<?>, JsonEncoderContext.ObjectEncoder> objectEncoders;
    public final Map<Class<?>, JsonEncoderContext.ValueEncoder> valueEncoders;
    /** Used for a class with no encoder; may be null. */
    public final JsonEncoderContext.ObjectEncoder fallbackEncoder;
    public final boolean ignoreNullValues;

    public JsonEncoderConfig(Map<Class<?>, JsonEncoderContext.ObjectEncoder> objectEncoders,
            Map<Class<?>, JsonEncoderContext.ValueEncoder> valueEncoders,
            JsonEncoderContext.ObjectEncoder fallbackEncoder, boolean ignoreNullValues) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }
}
