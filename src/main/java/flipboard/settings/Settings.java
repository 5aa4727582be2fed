/*
 * Loads saved values from a SharedPreferences file named after a class into that class's public
 * static fields. getPrefsFor picks the file by the class's fully qualified name. init walks the
 * public fields and overwrites boolean and enum ones only when a key equal to the field name
 * exists, so a field with no key keeps its declared default.
 */
package flipboard.settings;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.service.FlipboardManager;
import flipboard.util.Log2;

import java.lang.reflect.Field;

@SuppressWarnings("unchecked")
public class Settings {
    public static SharedPreferences getPrefsFor(Class c) {
        return FlipboardManager.instance.getAppContext().getSharedPreferences(c.getName(), Context.MODE_PRIVATE);
    }

    public static void init(Class c) {
        SharedPreferences prefs = getPrefsFor(c);
        try {
            // Only boolean and enum fields are read. They are set with a null receiver, so they
            // must be static; any exception is caught outside the loop and skips all remaining
            // fields.
            for (Field field : c.getFields()) {
                Class t = field.getType();
                String name = field.getName();
                if (t == boolean.class) {
                    if (prefs.contains(name))
                        field.setBoolean(null, prefs.getBoolean(name, false));
                } else if (t.isEnum()) {
                    if (prefs.contains(name)) {
                        Enum e = null;
                        try {
                            // Enums are stored by constant name; a name with no matching constant
                            // is logged and the field keeps its current value.
                            e = Enum.valueOf(t, prefs.getString(name, null));
                        } catch (IllegalArgumentException ex) {
                            Log2.main.error(ex);
                        }
                        if (e != null) {
                            field.set(null, e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log2.main.error(e);
        }
    }
}
