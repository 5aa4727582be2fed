// Stand-in: scrambled name for the support library's android.support.v4.util.ArrayMap.
package android.support.v4.f;

import android.support.v4.util.ArrayMap;

public class a_2<K, V> extends ArrayMap<K, V> {
    public a_2() {
        super();
    }

    public a_2(int capacity) {
        super(capacity);
    }
}
