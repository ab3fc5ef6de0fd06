// Stand-in for the Flutter engine's MethodCall.
package io.flutter.plugin.common;

import java.util.Map;

import org.json.JSONObject;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The argument under key when arguments is a Map or a JSONObject (JSON null gives null), null
     * when there are no arguments; other arguments throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        if (arguments instanceof JSONObject) {
            Object value = ((JSONObject) arguments).opt(key);
            // JSON null becomes null here, unlike Flutter, which returns JSONObject.NULL from opt.
            return value == JSONObject.NULL ? null : (T) value;
        }
        throw new ClassCastException("arguments are " + arguments.getClass().getName());
    }
}
