/*
 * Shows a settings list for feed density, with a header row, a row for the global density and,
 * when the section named by the intent's "sid" extra exists, a row for that section's own
 * override. buildItems rebuilds the shared sections list from the user's current state, and
 * DensityAdapter flattens it into list positions. Tapping a row runs that item's onSelected, which
 * opens a single-choice dialog. A new choice is saved either on the section or in the user state,
 * and then the list is rebuilt and the adapter notified so the footers show the stored value.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView2;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.ConfirmDialogListener;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.ViewUtil;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SettingsDensityActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {
    SettingsDensityActivity.DensityAdapter adapter;
    /**
     * Replaced whole by each buildItems call; the adapter reads it on every count and lookup, so
     * every rebuild is followed by notifyDataSetChanged.
     */
    ArrayList<SettingsDensityActivity.DensitySection> sections;
    /**
     * Read and written only by checkbox rows in getView, so it must be set before the adapter
     * draws anything.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips all view setup when the activity is already finishing after the base onCreate.
        if (!isFinishing()) {
            setContentView(R.layout.settings_screen);
            getToolbar().setTitle(getText(R.string.settings_vc_title));
            final ListView lv = (ListView) findViewById(R.id.settings_listview);
            prefs = getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
            // Must run before the adapter is attached, because getCount iterates sections and
            // would fail on a null list.
            buildItems();
            adapter = new SettingsDensityActivity.DensityAdapter();
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(this);
        }
    }

    /**
     * A null type means no override: the global row shows the smart label and a section row shows
     * "same as everywhere". HIGH_DENSITY and LOW_DENSITY get their own labels, and any other
     * value, SMART_DENSITY included, falls through to the smart label.
     */
    public static String getOverrideLabel(String prominenceOverrideType, boolean isGlobal) {
        String label;
        String densityHigh = AppInfo.getResources2().getString(R.string.prominence_override_high_density);
        String densityLow = AppInfo.getResources2().getString(R.string.prominence_override_low_density);
        String densitySmart = AppInfo.getResources2().getString(R.string.prominence_override_auto_density);
        String sameAsEverywhere = AppInfo.getResources2().getString(R.string.prominence_override_same_as_everywhere);
        if (prominenceOverrideType == null) {
            label = isGlobal ? densitySmart : sameAsEverywhere;
        } else if (prominenceOverrideType.equals(Section.HIGH_DENSITY)) {
            label = densityHigh;
        } else if (prominenceOverrideType.equals(Section.LOW_DENSITY)) {
            label = densityLow;
        } else {
            label = densitySmart;
        }
        return label;
    }

    final void buildItems() {
        sections = new ArrayList<>();
        String headerTitle = getString(R.string.prominence_override_density_display);
        SettingsDensityActivity.DensitySection speedSection = new SettingsDensityActivity.DensitySection(headerTitle);
        sections.add(speedSection);

        // Captured once per build, so the row's footer and dialog preselection go stale after a
        // change until buildItems runs again.
        final String overrideType = FlipboardManager.instance.getUser().getUserState().state.data.prominenceOverrideType;

        String globalOverrideTitle = AppInfo.getResources2().getString(R.string.prominence_override_density_global);
        // The global row passes a null section, which tells showDensityDialog to offer the three
        // global choices and save to user state.
        SettingsDensityActivity.DensityItem currentSpeedItem = new SettingsDensityActivity.DensityItem(globalOverrideTitle) {
            @Override
            final String getFooter() {
                return getOverrideLabel(overrideType, true);
            }

            @Override
            public final void onSelected() {
                showDensityDialog(null, overrideType);
            }
        };
        speedSection.items.add(currentSpeedItem);

        Intent intent = getIntent();
        String sid = intent.getStringExtra("sid");
        // With no "sid" extra, the section row is built for the cover stories section instead.
        if (sid == null) {
            sid = "auth/flipboard/coverstories";
        }
        final Section section = FlipboardManager.instance.getUser().getSection(sid);
        // If the user has no section with that id, the list holds only the header and the global
        // row.
        if (section != null) {
            final String prominenceOverrideType1 = section.tocSection.getProminenceOverrideType();
            String sectionTitle = StringUtil.format(AppInfo.getResources2().getString(R.string.prominence_override_density_section), section.getTitle());
            SettingsDensityActivity.DensityItem item = new SettingsDensityActivity.DensityItem(sectionTitle) {
                @Override
                final String getFooter() {
                    return getOverrideLabel(prominenceOverrideType1, false);
                }

                @Override
                public final void onSelected() {
                    showDensityDialog(section, prominenceOverrideType1);
                }
            };
            speedSection.items.add(item);
        }
    }

    /**
     * speeds holds the visible labels and speedVal holds the stored values at the same indexes, so
     * the index the dialog reports picks the value to save.
     */
    final void showDensityDialog(final Section section, final String overrideType) {
        AlertDialogFragment f = new AlertDialogFragment();

        String densityHigh = AppInfo.getResources2().getString(R.string.prominence_override_high_density);
        String densityLow = AppInfo.getResources2().getString(R.string.prominence_override_low_density);
        String densitSmart = AppInfo.getResources2().getString(R.string.prominence_override_auto_density);
        String sameAsEverywhere = AppInfo.getResources2().getString(R.string.prominence_override_same_as_everywhere);

        String[] speeds;
        final List<String> speedVal;
        // A section gets the extra first choice "same as everywhere", stored as null, which clears
        // the section's override.
        if (section != null) {
            speeds = new String[]{sameAsEverywhere, densitSmart, densityHigh, densityLow};
            speedVal = Arrays.asList(null, Section.SMART_DENSITY, Section.HIGH_DENSITY, Section.LOW_DENSITY);
        } else {
            // For the global setting, null is the smart choice. Example: current HIGH_DENSITY
            // gives index 1, and picking index 0 stores null, which getOverrideLabel shows as
            // smart.
            speeds = new String[]{densitSmart, densityHigh, densityLow};
            speedVal = Arrays.asList(null, Section.HIGH_DENSITY, Section.LOW_DENSITY);
        }

        // indexOf gives -1 when the current value is not among this dialog's options.
        final int selectedIndex = speedVal.indexOf(overrideType);
        f.setSingleChoiceItems(speeds, selectedIndex);
        f.title = AppInfo.getApplication().getString(R.string.prominence_override_density_display);

        f.listener = new ConfirmDialogListener() {
            @Override
            public final void onItemSelected(android.support.v4.app.DialogFragment dialog, int which) {
                super.onItemSelected(dialog, which);

                // Nothing is saved when the user picks the option that was already selected.
                if (which != selectedIndex) {
                    if (section != null) {
                        section.tocSection.setProminenceOverrideType(speedVal.get(which));
                        section.save();
                    } else {
                        // The global value goes through a SaveDensity state update rather than
                        // being written to a section.
                        SectionManager sectionManager = FlipboardManager.instance.getUser();
                        sectionManager.updateUserState(new SectionManager.SaveDensity(sectionManager, speedVal.get(which)));
                    }
                }
                // Rebuilds even when nothing changed, so the captured override values are always
                // refreshed after the dialog closes.
                buildItems();
                adapter.notifyDataSetChanged();
            }
        };
        f.show(this, "display_options");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header item keeps the base onSelected, which does nothing, so tapping a header has
        // no effect.
        adapter.getItemAt(position).onSelected();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code leaves the list as it was.
        if (resultCode == 10) {
            buildItems();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final String getPageName() {
        return "settings_density";
    }

    private static class DensityItem {

        boolean hasCheckbox;

        boolean isHeader;

        boolean prefDefault;

        String footer;

        String imageUrl = null;

        String prefKey;

        String title;

        /**
         * The byte argument is never read; its type only picks this overload, which marks the item
         * as a header.
         */
        DensityItem(String title, byte ignore) {
            this.title = title;
            hasCheckbox = false;
            isHeader = true;
        }

        /**
         * The char argument is never read; its type picks this overload for a plain clickable row.
         */
        private DensityItem(String title, char ignore) {
            this.title = title;
            footer = null;
            prefKey = null;
            hasCheckbox = false;
            prefDefault = false;
        }

        DensityItem(String title) {
            this(title, (char) 0);
        }

        /**
         * Rows built in buildItems override this to compute the label from the current override
         * type.
         */
        String getFooter() {
            return footer;
        }

        void onSelected() {
        }
    }

    private static final class DensitySection {
        /**
         * Every section starts with its header item at index 0, followed by the rows added to
         * items.
         */
        ArrayList<SettingsDensityActivity.DensityItem> items = new ArrayList<>();

        public DensitySection(String header) {
            items.add(new SettingsDensityActivity.DensityItem(header, (byte) 0));
        }
    }

    final class DensityAdapter extends BaseAdapter {

        @Override
        public final boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public final Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getCount() {
            // Sums every section's item count, headers included; with one section of header,
            // global row and section row, this is 3.
            int numItems = 0;
            Iterator<SettingsDensityActivity.DensitySection> iterator = sections.iterator();

            while (iterator.hasNext()) {
                SettingsDensityActivity.DensitySection section = iterator.next();
                numItems += section.items.size();
            }
            return numItems;
        }

        // Maps a flat list position onto the item inside its section.
        public final SettingsDensityActivity.DensityItem getItemAt(int position) {
            // Walks the sections, subtracting each one's size until the position falls inside one.
            // Example: sizes [3] and position 2 gives items.get(2), the section row. A position
            // past the end returns null.
            SettingsDensityActivity.DensityItem item = null;
            int numItems = 0;
            int i = 0;

            while (i < sections.size() && numItems == 0) {
                SettingsDensityActivity.DensitySection section = sections.get(i);
                if (section.items.size() > position + 0) {
                    item = section.items.get(position + 0);
                    numItems = 1;
                } else {
                    position -= section.items.size();
                }

                ++i;
            }

            return item;
        }

        @Override
        public final int getItemViewType(int position) {
            // Type 0 is a header and type 1 is a clickable row, so recycled views are only handed
            // back for rows of the same layout.
            return getItemAt(position).isHeader ? 0 : 1;
        }

        @Override
        public final int getViewTypeCount() {
            return 2;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            final SettingsDensityActivity.DensityItem item = getItemAt(position);
            if (item.isHeader) {
                // Inflates only when no recycled view of this type is passed in; otherwise the
                // existing view is refilled.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.settings_row_header, null);
                }

                FLStaticTextView title = (FLStaticTextView) view.findViewById(R.id.title);
                if (title != null) {
                    title.setText(item.title.toUpperCase());
                }
            } else {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.settings_click_row, null);
                }

                FLTextView2 titleView = (FLTextView2) view.findViewById(R.id.settings_click_row_text);
                if (titleView != null) {
                    titleView.setText(item.title);
                    FLTextView2 footerView = (FLTextView2) view.findViewById(R.id.settings_click_row_footer);
                    if (footerView != null) {
                        // Hidden rather than blank when an item has no footer, so the row
                        // collapses to its title.
                        String footer = item.getFooter();
                        if (footer != null) {
                            footerView.setText(footer);
                            footerView.setVisibility(View.VISIBLE);
                        } else {
                            footerView.setVisibility(View.GONE);
                        }
                    }

                    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.settings_click_row_checkbox);
                    if (item.hasCheckbox) {
                        checkBox.setVisibility(View.VISIBLE);
                        // The checked state comes from the item's pref key, falling back to its
                        // default when the key is unset.
                        checkBox.setChecked(prefs.getBoolean(item.prefKey, item.prefDefault));
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                // In limited access the click still toggles the box on screen, but
                                // nothing is written to prefs.
                                if (!FlipboardManager.isLimitedAccess()) {
                                    prefs.edit().putBoolean(item.prefKey, checkBox.isChecked()).apply();
                                }

                            }
                        });
                    } else {
                        // Clears any listener left by a recycled row, so the hidden box can't
                        // write another item's pref.
                        checkBox.setOnClickListener(null);
                        checkBox.setVisibility(View.INVISIBLE);
                    }

                    FLMediaView imageView = (FLMediaView) view.findViewById(R.id.settings_click_row_image);
                    // Items without an image URL hide the image view entirely.
                    if (item.imageUrl != null) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        ImageManager.with(SettingsDensityActivity.this).load(item.imageUrl).into(imageView);
                        ViewUtil.setVisibility(imageView, View.VISIBLE);
                    } else {
                        ViewUtil.setVisibility(imageView, View.GONE);
                    }
                }
            }

            return view;
        }
    }
}
