package flipboard.io;

import java.util.Collections;
import java.util.Set;

import flipboard.util.Log2;

/**
 * What {@link AdBlocker} holds between calls: the host names of the block list and its log.
 */
public final class AdBlockerState {
    private static final Log2 log = Log2.create("adblocker");
    /** Replaced whole by each new block list, so readers never see one half loaded. */
    private static volatile Set<String> hostNames = Collections.emptySet();

    private AdBlockerState() {
    }

    public static Log2 getLog() {
        return log;
    }

    public static Set<String> getHostNames() {
        return hostNames;
    }

    public static void setHostNames(Set<String> names) {
        hostNames = Collections.unmodifiableSet(names);
    }
}
