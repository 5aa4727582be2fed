package flipboard.app;

import com.flipboard.a.JsonSerializer;

import flipboard.json.JsonParser;

/**
 * Lets the JS bridge turn the app's objects into JSON and back with the app's own JsonParser, so
 * pages see the models as the server sends them.
 */
public final class AppJsonSerializer implements JsonSerializer {

    @Override
    public String toJson(Object value) {
        return JsonParser.toJson(value);
    }

    @Override
    public <T> T fromJson(String json, Class<T> type) {
        return JsonParser.fromJson(json, type);
    }
}
