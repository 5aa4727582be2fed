package flipboard.toolbox.persist;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import flipboard.app.AppInfo;
import flipboard.json.JsonParser;

/**
 * Values by key, held in memory and written through to a JSON file named after the store (in
 * the app's files folder), so that they are there again after a restart. The file is read on
 * first use.
 */
public class MemoryBackedPersister {
    private final String name;
    private Map<String, Object> values;

    public MemoryBackedPersister(String name) {
        this.name = name;
    }

    private File file() {
        return new File(AppInfo.getApplication().getFilesDir(), name + ".json");
    }

    private Map<String, Object> values() {
        if (values == null) {
            File file = file();
            Map<String, Object> stored = file.exists() ? JsonParser.parse(file, Map.class) : null;
            values = stored != null ? new HashMap<>(stored) : new HashMap<>();
        }
        return values;
    }

    private void write() {
        JsonParser.writeToFile(values, file());
    }

    /**
     * The value under key as the type, or null when there is none. A value read back from the
     * file is converted to the type through JSON (a number read back may be a Double).
     */
    public synchronized <T> T get(String key, Class<T> type) {
        Object value = values().get(key);
        if (value == null) {
            return null;
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        return JsonParser.fromJson(JsonParser.toJson(value), type);
    }

    /** The value under key as the (generic) type, read as a copy through JSON, or null when there is none. */
    public synchronized Object load(String key, java.lang.reflect.Type type) {
        Object value = values().get(key);
        return value == null ? null : JsonParser.parse(JsonParser.toJson(value).getBytes(java.nio.charset.StandardCharsets.UTF_8), type);
    }

    public synchronized void put(String key, Object value) {
        values().put(key, value);
        write();
    }

    public synchronized void remove(String key) {
        if (values().remove(key) != null) {
            write();
        }
    }

    public synchronized void clear() {
        values().clear();
        write();
    }

    public synchronized Map<String, Object> getAll() {
        return new HashMap<>(values());
    }
}
