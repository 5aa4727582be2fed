/*
 * Lets the user choose when the daydream fetches items. A two-row list shows a header and a row
 * with the current FetchMode, and tapping that row opens a single-choice dialog. The choice is
 * stored by enum name under daydream_fetch_items, read back through loadFetchMode, and the row
 * redraws to show it.
 */
package flipboard.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.gui.FLTextView2;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.ConfirmDialogListener;
import flipboard.service.FlipboardManager;

public class FlipboardDreamSettings extends FlipboardActivity implements AdapterView.OnItemClickListener {
    /**
     * Indexed by FetchMode ordinal, so its order must match WIFI_ONLY, ALWAYS, NEVER; the dialog's
     * choice index maps back the same way.
     */
    final int[] fetchModeLabels = {R.string.settings_daydream_auto_update_wifi, R.string.settings_daydream_auto_update_always, R.string.widget_config_never};
    SettingsAdapter adapter;
    FetchMode fetchMode;

    public static FetchMode loadFetchMode() {
        // An unset preference gives WIFI_ONLY; a stored string that is not a constant name makes
        // valueOf throw IllegalArgumentException.
        return FetchMode.valueOf(FlipboardManager.INSTANCE.getPreferences().getString("daydream_fetch_items", FetchMode.WIFI_ONLY.name()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetchMode = loadFetchMode();
        setContentView(R.layout.settings_screen);
        getSupportActionBar().setTitle(getText(R.string.settings_daydream));
        ListView lv = (ListView)findViewById(R.id.settings_listview);
        adapter = new SettingsAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        if (!launchedFromApp) {
            FlipboardManager.INSTANCE.setPendingActivityName("system_settings");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Taps are ignored for restricted users and on the header row, view type 0.
        if (FlipboardManager.instance.getUser().isRestricted() || adapter.getItemViewType(i) == 0) {
            return;
        }
        final AlertDialogFragment dialog = new AlertDialogFragment();
        String[] arrayOfStrings = new String[fetchModeLabels.length];
        for (int j = 0, size = arrayOfStrings.length; j < size; j++) {
            arrayOfStrings[j] = getResources().getString(fetchModeLabels[j]);
        }
        // The current mode starts checked, e.g. ALWAYS checks the second label.
        dialog.setSingleChoiceItems(arrayOfStrings, fetchMode.ordinal());
        dialog.listener = new ConfirmDialogListener() {
            @Override
            final public void onItemSelected(android.support.v4.app.DialogFragment arg1, int which) {
                // The chosen index becomes the mode, is saved by name, and the list is redrawn so
                // the footer shows the new label.
                fetchMode = FetchMode.values()[which];
                sharedPreferences.edit().putString("daydream_fetch_items", fetchMode.name()).apply();
                adapter.notifyDataSetChanged();
                arg1.dismiss();
            }
        };
        dialog.show(getSupportFragmentManager(), "daydream_update");
    }

    @Override
    final public String getPageName() {
        return "daydream_settings";
    }

    final class SettingsAdapter extends BaseAdapter {
        @Override
        final public int getCount() {
            return 2;
        }

        @Override
        final public Object getItem(int position) {
            return null;
        }

        @Override
        final public long getItemId(int position) {
            return position;
        }

        @Override
        final public int getViewTypeCount() {
            return 2;
        }

        @Override
        final public int getItemViewType(int position) {
            // Row 0 is the header and row 1 the clickable fetch-mode row.
            return (position == 0) ? 0 : 1;
        }

        @Override
        final public View getView(int position, View convertView, ViewGroup parent) {
            Resources res = getResources();
            View v = convertView;
            // The header reuses a recycled view and gets an empty title, while row 1 is inflated
            // anew on every call.
            if (position == 0) {
                if (convertView == null) {
                    v = getLayoutInflater().inflate(R.layout.settings_row_header, parent, false);
                }
                FLTextView2 title = (FLTextView2)v.findViewById(R.id.title);
                title.setText("");

            } else if (position == 1) {
                v = getLayoutInflater().inflate(R.layout.settings_click_row, parent, false);
                FLTextView2 title = (FLTextView2)v.findViewById(R.id.settings_click_row_text);
                FLTextView2 footer = (FLTextView2)v.findViewById(R.id.settings_click_row_footer);

                title.setText(res.getString(R.string.settings_daydream_auto_update));
                // The footer label follows the current mode through fetchModeLabels.
                footer.setText(res.getString(fetchModeLabels[fetchMode.ordinal()]));
                footer.setVisibility(View.VISIBLE);
            }
            return v;
        }
    }

    /**
     * Stored by name, so reordering keeps saved values loadable but changes which label and dialog
     * index each constant gets; renaming one stops saved values from loading.
     */
    public enum FetchMode {
        WIFI_ONLY,
        ALWAYS,
        NEVER
    }
}
