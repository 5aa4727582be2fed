package flipboard.io;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's most recent network requests (url, status, when, time taken), kept in memory for
 * bug reports; the oldest go once there are more than 500.
 */
public final class RequestLog {
    private static final int MAX_ENTRIES = 500;
    private static final ArrayDeque<Entry> entries = new ArrayDeque<>();

    public static final class Entry {
        public String url;
        public int status;
        public long time;
        public long durationMillis;
    }

    private RequestLog() {
    }

    public static void add(String url, int status, long time, long durationMillis) {
        Entry entry = new Entry();
        entry.url = url;
        entry.status = status;
        entry.time = time;
        entry.durationMillis = durationMillis;
        synchronized (entries) {
            entries.addLast(entry);
            if (entries.size() > MAX_ENTRIES) {
                entries.removeFirst();
            }
        }
    }

    /** The entries, oldest first. */
    public static List<Entry> getEntries() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }
}
