// Stand-in for j9.d_2, the app's shrunken JSON library: b(Class, String) parses JSON, here with Gson.
package j9;

import com.google.gson.Gson;

public class d_2 {
    private final Gson mGson = new Gson();

    /** Parses json into cls; throws a RuntimeException for malformed JSON. */
    public <T> T b(Class<T> cls, String json) {
        return mGson.fromJson(json, cls);
    }
}
