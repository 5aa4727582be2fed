package flipboard.json;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads a stream of JSON values one at a time, as the server streams them (one object after
 * another), so each value can be handled before the rest has arrived. The stream is closed when
 * its end is reached, or by close().
 */
public class JsonIterator<T> implements Iterator<T>, Closeable {
    private final Gson gson;
    private final JsonReader reader;
    private final Class<T> type;
    private boolean closed;

    JsonIterator(Gson gson, JsonReader reader, Class<T> type) {
        this.gson = gson;
        this.reader = reader;
        this.type = type;
        reader.setLenient(true);
    }

    @Override
    public boolean hasNext() {
        if (closed) {
            return false;
        }
        try {
            if (reader.peek() == JsonToken.END_DOCUMENT) {
                close();
                return false;
            }
            return true;
        } catch (EOFException e) {
            // An empty stream (no value at all) has no next item.
            close();
            return false;
        } catch (MalformedJsonException e) {
            throw new JsonSyntaxException(e);
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return gson.fromJson(reader, type);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            try {
                reader.close();
            } catch (IOException ignored) {
                // nothing more to read either way
            }
        }
    }
}
