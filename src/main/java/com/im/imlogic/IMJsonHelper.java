/*
 * Parses JSON into model classes with one shared Gson instance and turns parse errors into null.
 */
package com.im.imlogic;

import com.google.gson.Gson;

public final class IMJsonHelper {
    /**
     * Gson is thread-safe, so one static instance serves every caller.
     */
    private static final Gson mGson = new Gson();

    private IMJsonHelper() {}

    /** The model parsed from json with Gson, or null for null, empty or malformed JSON. */
    public static <T> T modelFromJson(String json, Class<T> cls) {
        if (json == null || cls == null) {
            return null;
        }
        try {
            return mGson.fromJson(json, cls);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
