package flipboard.json;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects what a JsonParser iterator reads into a list.
 */
public final class JsonMapper {
    private JsonMapper() {
    }

    /**
     * Reads all remaining values, then closes the iterator's stream.
     */
    public static <T> List<T> toList(Iterator<T> values) {
        List<T> list = new ArrayList<>();
        try {
            while (values.hasNext()) {
                list.add(values.next());
            }
        } finally {
            if (values instanceof Closeable) {
                try {
                    ((Closeable) values).close();
                } catch (IOException ignored) {
                    // the values are already read
                }
            }
        }
        return list;
    }
}
