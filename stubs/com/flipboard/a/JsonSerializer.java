// Stand-in, the maker's JS bridge library (written from its callers): what the bridge (c_2) needs to
// turn the app's objects into JSON for the page and the page's JSON back into objects.
package com.flipboard.a;

public interface JsonSerializer {
    String toJson(Object value);

    <T> T fromJson(String json, Class<T> type);
}
