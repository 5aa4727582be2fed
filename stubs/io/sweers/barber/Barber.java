// Stand-in for the Barber library (not served by any registry): fills a view's fields from the
// attributes a layout gives it. Each attribute of the styleable fills the field of the view (or of
// a superclass) named like the attribute; fields with no attribute set keep their values.
package io.sweers.barber;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.lang.reflect.Field;

public final class Barber {
    private Barber() {
    }

    public static void style(Object target, AttributeSet set, int[] styleable) {
        View view = (View) target;
        Resources resources = view.getResources();
        TypedArray values = view.getContext().obtainStyledAttributes(set, styleable);
        try {
            for (int i = 0; i < styleable.length; i++) {
                if (!values.hasValue(i)) {
                    continue;
                }
                Field field = field(target.getClass(), resources.getResourceEntryName(styleable[i]));
                if (field != null) {
                    fill(target, field, values, i);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            values.recycle();
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    private static void fill(Object target, Field field, TypedArray values, int index) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (type == boolean.class) {
            field.setBoolean(target, values.getBoolean(index, field.getBoolean(target)));
        } else if (type == int.class) {
            TypedValue value = values.peekValue(index);
            if (value.type == TypedValue.TYPE_DIMENSION) {
                field.setInt(target, values.getDimensionPixelSize(index, field.getInt(target)));
            } else if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                    || value.type == TypedValue.TYPE_REFERENCE || value.type == TypedValue.TYPE_STRING) {
                field.setInt(target, values.getColor(index, field.getInt(target)));
            } else {
                field.setInt(target, values.getInt(index, field.getInt(target)));
            }
        } else if (type == float.class) {
            field.setFloat(target, values.getDimension(index, field.getFloat(target)));
        } else if (Drawable.class.isAssignableFrom(type)) {
            field.set(target, values.getDrawable(index));
        } else if (type == String.class) {
            field.set(target, values.getString(index));
        } else if (type == CharSequence.class) {
            field.set(target, values.getText(index));
        }
    }
}
