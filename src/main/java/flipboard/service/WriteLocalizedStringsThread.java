package flipboard.service;

import java.io.File;
import java.util.Map;

import flipboard.json.JsonParser;

/**
 * Writes the string table of one locale (see DynamicStringsCallback) as JSON to its cache file,
 * away from the thread that chose it.
 */
class WriteLocalizedStringsThread extends Thread {
    private final Map<String, String> table;
    private final File target;

    WriteLocalizedStringsThread(Map<String, String> table, File target, String threadName) {
        super(threadName);
        this.table = table;
        this.target = target;
    }

    @Override
    public void run() {
        try {
            JsonParser.writeToFile(table, target);
        } catch (RuntimeException e) {
            // Without a cache file the next start parses every language again.
            FlipboardManager.getLog().warning("cannot write %s: %s", target, e);
        }
    }
}
