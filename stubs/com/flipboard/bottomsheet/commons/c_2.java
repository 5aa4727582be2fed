// Stand-in for the maker's bottom-sheet library: IntentPickerSheetView, the sheet that lists the apps that take an
// intent (plus extra entries, "mixins", such as the app's own composer) and tells its listener which one was
// picked. Written from its callers: a_2 = one entry (a icon, b label, c component, d the app's ResolveInfo, f the
// caller's tag), e_2 = OnIntentPickedListener, c_3 = Filter; setMixins/setFilter/setSortMethod as in the library.
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class c_2 extends LinearLayout {
    private final Intent intent;
    private final e_2 listener;
    private List<a_2> mixins = new ArrayList<>();
    private c_3 filter;
    private Comparator<a_2> sortMethod;

    public c_2(Context context, Intent intent, e_2 listener) {
        super(context);
        this.intent = intent;
        this.listener = listener;
        setOrientation(VERTICAL);
        setBackgroundColor(0xffffffff);
    }

    public void setMixins(List<a_2> mixins) {
        this.mixins = new ArrayList<>(mixins);
        fill();
    }

    public void setFilter(c_3 filter) {
        this.filter = filter;
        fill();
    }

    public void setSortMethod(Comparator<a_2> sortMethod) {
        this.sortMethod = sortMethod;
        fill();
    }

    /** The entries: the apps that take the intent and the mixins, filtered and sorted, one row each. */
    List<a_2> entries() {
        PackageManager pm = getContext().getPackageManager();
        List<a_2> entries = new ArrayList<>(mixins);
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            entries.add(new a_2(info, info.loadLabel(pm).toString(),
                    new ComponentName(info.activityInfo.packageName, info.activityInfo.name), info.loadIcon(pm)));
        }
        List<a_2> shown = new ArrayList<>();
        for (a_2 entry : entries) {
            if (filter == null || filter.a(entry)) {
                shown.add(entry);
            }
        }
        if (sortMethod != null) {
            Collections.sort(shown, sortMethod);
        }
        return shown;
    }

    private void fill() {
        removeAllViews();
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        for (final a_2 entry : entries()) {
            TextView row = new TextView(getContext());
            row.setText(entry.b);
            row.setTextColor(0xff212121);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            row.setCompoundDrawablePadding(pad);
            if (entry.a != null) {
                entry.a.setBounds(0, 0, pad * 2, pad * 2);
                row.setCompoundDrawables(entry.a, null, null, null);
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.a(entry);
                }
            });
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** One entry of the sheet: an app's activity, or a mixin that opens one of the caller's own classes. */
    public static class a_2 {
        public Drawable a;
        public final String b;
        public final ComponentName c;
        public final ResolveInfo d;
        public Object f;

        public a_2(Drawable icon, String label, Context context, Class<?> clazz) {
            this(null, label, new ComponentName(context, clazz), icon);
        }

        a_2(ResolveInfo resolveInfo, String label, ComponentName componentName, Drawable icon) {
            this.d = resolveInfo;
            this.b = label;
            this.c = componentName;
            this.a = icon;
        }
    }

    /** OnIntentPickedListener. */
    public interface e_2 {
        void a(a_2 picked);
    }

    /** Filter: whether an entry is shown. */
    public interface c_3 {
        boolean a(a_2 entry);
    }
}
