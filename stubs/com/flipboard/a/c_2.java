// Stand-in, the maker's JS bridge library (written from its callers): the bridge keeps the serializer
// that the app gives it at start, for the messages that pass between Java and the page.
package com.flipboard.a;

public final class c_2 {
    private static JsonSerializer jsonSerializer;

    private c_2() {
    }

    public static synchronized void setJsonSerializer(JsonSerializer serializer) {
        jsonSerializer = serializer;
    }
}
