package flipboard.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of the screens (such as list positions) kept while the app runs, by key. It is dropped
 * when the app's state is reset, for example on sign-out.
 */
public class UiStateCache {
    private static final Map<String, Object> states = new ConcurrentHashMap<>();

    public static void clear() {
        states.clear();
    }
}
