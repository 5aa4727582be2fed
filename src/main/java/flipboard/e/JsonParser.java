package flipboard.e;

/**
 * Second name of {@link flipboard.json.JsonParser}; its static methods are reached through this
 * name as well.
 */
public class JsonParser extends flipboard.json.JsonParser {
    private JsonParser() {
    }
}
