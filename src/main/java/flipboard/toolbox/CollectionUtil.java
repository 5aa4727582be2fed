package flipboard.toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollectionUtil {

    /**
     * A modifiable list of the items (unlike Arrays.asList, which is fixed-size).
     */
    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        List<T> list = new ArrayList<>(items.length);
        Collections.addAll(list, items);
        return list;
    }
}
