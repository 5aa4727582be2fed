package flipboard.toolbox;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers for numbers, strings and the untyped maps that JSON replies are parsed into.
 */
public class MathUtil {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(String s) { return isNullOrEmpty(s); }

    public static boolean isStringEmpty(String s) { return isNullOrEmpty(s); }

    /** The items as a list. */
    @SafeVarargs
    public static <T> java.util.List<T> listOf(T... items) {
        return java.util.Arrays.asList(items);
    }

    /** The text with its first letter in upper case: "like" gives "Like". */
    public static String capitalize(String s) {
        return isNullOrEmpty(s) ? s : s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    /** Null, empty, or only whitespace. */
    /** The first length characters of s. */
    public static String truncate(String s, int length) { return flipboard.util.Log2.truncate(length, s); }

    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    public static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The map stored under key, or null when the map is null or the value is missing or not a map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public static Map<String, Object> getNestedMap(Map<String, Object> map, String key) { return getMap(map, key); }

    /** The map stored under key in a map of maps, or null when the map is null or has no such key. */
    public static <K, V> Map<K, V> getSubMap(Map<String, ? extends Map<K, V>> map, String key) {
        return map == null ? null : map.get(key);
    }

    /** The value under key, as the type the caller expects, or null when the map is null or has none. */
    @SuppressWarnings("unchecked")
    public static <T> T getMapValue(Map<?, ?> map, String key) {
        return map == null ? null : (T) map.get(key);
    }

    /**
     * The value under key as a string (numbers and booleans are converted), or null when missing.
     */
    public static String getString(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Accepts a boolean, the strings "true"/"false" and numbers (non-zero is true). Anything else,
     * or a missing value, gives defaultValue.
     */
    public static boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        } else if ("true".equalsIgnoreCase(String.valueOf(value))) {
            return true;
        } else if ("false".equalsIgnoreCase(String.valueOf(value))) {
            return false;
        }
        return defaultValue;
    }

    public static String formatBytes(long bytes) { return ToolboxKt.formatFileSize(bytes); }

    /**
     * A service or section id made readable: "google_reader" gives "Google Reader".
     */
    public static String formatName(String id) {
        if (id == null) {
            return null;
        }
        StringBuilder name = new StringBuilder();
        for (String word : id.split("[_\\-\\s]+")) {
            if (word.length() > 0) {
                if (name.length() > 0) {
                    name.append(' ');
                }
                name.append(word.substring(0, 1).toUpperCase(Locale.US)).append(word.substring(1));
            }
        }
        return name.toString();
    }

    /**
     * A service id as shown to the user, whatever its case: "TWITTER" and "twitter" give "Twitter".
     */
    public static String normalizeServiceName(String service) {
        return service == null ? null : formatName(service.toLowerCase(Locale.US));
    }

    /**
     * SHA-1 of the UTF-8 text, as 40 lowercase hex digits. Used to send e-mail addresses without
     * revealing them.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A file name for a key such as a URL: characters other than letters, digits, '.', '-' and '_'
     * become '_'. Long keys are cut and end with their hash, so two keys do not share a file.
     */
    public static String toFileKey(String key) {
        String fileKey = key.replaceAll("[^A-Za-z0-9._-]", "_");
        if (fileKey.length() > 100) {
            fileKey = fileKey.substring(0, 59) + "-" + hash(key);
        }
        return fileKey;
    }
}
