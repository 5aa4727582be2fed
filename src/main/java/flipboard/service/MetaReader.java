package flipboard.service;

import flipboard.json.JsonParser;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the meta of an account row in the older key/value form: a JSON object of meta keys
 * ("isReadLaterService", "selectedShareTargets", ...) to their values.
 */
public final class MetaReader {
    private final Account account;
    private Map<String, Object> values = new HashMap<>();

    public MetaReader(Account account) {
        this.account = account;
    }

    /** No data, or data that does not parse, leaves the values empty. */
    @SuppressWarnings("unchecked")
    public void load(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            Map<String, Object> parsed = JsonParser.parse(new ByteArrayInputStream(data), Map.class);
            if (parsed != null) {
                values = parsed;
            }
        } catch (RuntimeException e) {
            FlipboardManager.log.warning("unreadable meta for %s: %s", account.getAccountKey(), e);
        }
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
