package flipboard.toolbox;

import java.util.Locale;

public class StringUtil {

    /**
     * String.format in a fixed locale, so numbers in ids, URLs and logs always use '.' and Latin
     * digits whatever the device language.
     */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * The value, or defaultValue when it is null or empty.
     */
    public static String valueOrDefault(String value, String defaultValue) {
        return value == null || value.length() == 0 ? defaultValue : value;
    }
}
