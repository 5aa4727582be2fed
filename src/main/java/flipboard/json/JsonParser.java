package flipboard.json;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the app's models as JSON, backed by one shared Gson. Field names map directly
 * to JSON keys; transient fields are skipped. The parse methods return null, rather than throw,
 * when the input cannot be read or is not valid JSON for the type, so callers test for null.
 */
public class JsonParser {
    private static final String TAG = "json";
    private static final Gson gson = new GsonBuilder().create();

    protected JsonParser() {
    }

    /**
     * Prepares the readers and writers of the given model types ahead of their first use, so that
     * the first parse does not pay for it.
     */
    public static void registerTypes(Class<?>... types) {
        for (Class<?> type : types) {
            gson.getAdapter(type);
        }
    }

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    /**
     * Writes one JSON value to the stream and flushes it. The stream stays open, so several values
     * can be written one after another and read back with {@link #parseAll}.
     */
    public static void writeJson(Object value, OutputStream out) {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        gson.toJson(value, writer);
        try {
            writer.flush();
        } catch (IOException e) {
            throw new JsonParseException("cannot write JSON", e);
        }
    }

    /**
     * Writes the value to a temporary file next to the target and then renames it, so that a
     * reader never sees a half-written file.
     */
    public static void writeToFile(Object value, File file) {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            writeJson(value, out);
        } catch (IOException e) {
            throw new JsonParseException("cannot write " + file, e);
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new JsonParseException("cannot replace " + file);
        }
    }

    /**
     * Parses the whole stream and closes it.
     */
    public static <T> T parse(InputStream in, Class<T> type) {
        return read(new InputStreamReader(in, StandardCharsets.UTF_8), type);
    }

    public static <T> T parse(InputStream in, Type type) {
        return read(new InputStreamReader(in, StandardCharsets.UTF_8), type);
    }

    public static <T> T parse(File file, Class<T> type) {
        try {
            return parse(new FileInputStream(file), type);
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + file, e);
            return null;
        }
    }

    public static <T> T parse(String json, Class<T> type) {
        return read(new StringReader(json), type);
    }

    public static <T> T parse(byte[] json, Class<T> type) {
        return parse(json, (Type) type);
    }

    public static <T> T parse(byte[] json, Type type) {
        return read(new InputStreamReader(new ByteArrayInputStream(json), StandardCharsets.UTF_8), type);
    }

    /** Null for no JSON (ServiceListFragment's rows without a list item stay empty). */
    public static <T> T fromJson(String json, Class<T> type) {
        return json == null ? null : parse(json, type);
    }

    public static <T> T fromJson(byte[] json, Class<T> type) {
        return parse(json, type);
    }

    public static <T> T fromBytes(byte[] json, Class<T> type) {
        return parse(json, (Type) type);
    }

    /**
     * Reads a stream of JSON values (such as a feed, one item after another) lazily.
     */
    public static <T> JsonIterator<T> parseStream(InputStream in, Class<T> type) {
        return new JsonIterator<>(gson, new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8)), type);
    }

    public static <T> JsonIterator<T> parseIterator(InputStream in, Class<T> type) {
        return parseStream(in, type);
    }

    public static <T> JsonIterator<T> parseAll(InputStream in, Class<T> type) {
        return parseStream(in, type);
    }

    private static <T> T read(Reader reader, Type type) {
        try {
            return gson.fromJson(reader, type);
        } catch (JsonParseException e) {
            Log.w(TAG, "cannot parse " + type, e);
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
                // already read
            }
        }
    }
}
