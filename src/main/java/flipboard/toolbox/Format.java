package flipboard.toolbox;

import java.util.List;

public class Format {

    /**
     * Turns one item into text for {@link #join}.
     */
    public interface Formatter<T> {
        String format(T item);
    }

    /**
     * The formatted items with the separator between them; a null list gives "".
     */
    public static <T> String join(String separator, List<T> items, Formatter<T> formatter) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(formatter.format(items.get(i)));
            }
        }
        return sb.toString();
    }

    /** The format filled in with the arguments, as {@link StringUtil#format} does it. */
    public static String format(String format, Object... args) {
        return StringUtil.format(format, args);
    }
}
