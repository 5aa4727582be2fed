/*
 * Shows the content guide on phones as a drill-down of folder pages in drillDownViewFlipper. The
 * top level comes from FlipboardManager's activity fetcher: a listener registered in onCreate
 * refills it on every fetcher event and is removed in onDestroy. A "selection_path" extra opens
 * the top-level ConfigFolder whose remoteid matches it once items arrive. On save, the visible
 * drawer page's titles and flags go into the Bundle and its items into FlipboardManager; on
 * restore, that single page is rebuilt as the only page in the flipper.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.ConfigFolder;
import flipboard.model.ContentDrawerListItem;
import flipboard.service.Account;
import flipboard.service.ConfigSectionConverter;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Observer;

import java.util.List;

public class ContentDrawerPhoneActivity extends ContentGuideActivity {
    private ContentDrawerView drawerView;
    private Observer<ConfigSectionConverter, ConfigSectionConverter.ContentDrawerEvent, Object> contentListener;
    private String selectionPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_drawer);
        initDrillDownView();

        // If the activity is already finishing at this point, the drawer, intent handling and
        // listener are all skipped.
        if (isFinishing()) {
            return;
        }

        drawerView = (ContentDrawerView) findViewById(R.id.fl_menu_layout);

        restoreState(savedInstanceState);

        // The useful intent extras are "opened_from_discovery", "selection_path".
        handleIntent(getIntent());

        // Each converter event rebuilds the top level from the converter's current items, on the
        // main thread: the guide loads and notifies on its own thread.
        contentListener = (converter, event, data) -> runOnUiThread(() -> updateTopLevel(converter.items));
        // The listener is kept in a field so onDestroy can remove the same instance from the
        // fetcher.
        FlipboardManager.getActivityFetcher2().addListenerAndNotify(contentListener);
    }

    /**
     * Shows the top-level items and opens the folder matching the selection path, if one was given.
     */
    void updateTopLevel(List<ContentDrawerListItem> items) {
        Account fa = flipboardManager.getUser().getAccount("flipboard");
        log.debug("updateTopLevel flipboardAccount is %s", fa);
        // Runs on every fetcher event, replacing the top-level adapter items each time.
        drawerView.adapter.setItems(items);
        drawerView.listView.setOnItemClickListener(this);

        // if a selection path was specified, walk to the requested navigation item
        if (items != null && selectionPath != null) {
            for (ContentDrawerListItem cdi : items) {
                if (cdi instanceof ConfigFolder) {
                    ConfigFolder cf = (ConfigFolder) cdi;
                    if (selectionPath.equals(cf.remoteid)) {
                        addDrawerView(cdi, false);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // With no extras at all, the previous selectionPath and discovery flag are kept.
        // openedFromDiscovery is only ever set to true here, never back to false.
        if (extras != null) {
            // flag that we opened the content drawer for discovery
            if (extras.getBoolean("opened_from_discovery", false)) {
                drawerView.adapter.openedFromDiscovery = true;
            }

            // if a selectionPath is set, it is used once the items arrive.
            if (extras.containsKey("selection_path")) {
                // Stored only; the folder is opened when updateTopLevel next runs with a list of
                // items.
                selectionPath = extras.getString("selection_path");
            } else {
                selectionPath = null;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only when the flipper is idle and showing a ContentDrawerView; otherwise the
        // Bundle gets no "state_title" and restore rebuilds nothing.
        if (!drillDownViewFlipper.isAnimating() && drillDownViewFlipper.getCurrentView() instanceof ContentDrawerView) {
            ContentDrawerView cdv = (ContentDrawerView) drillDownViewFlipper.getCurrentView();
            outState.putString("state_title", cdv.title);
            outState.putString("state_description", cdv.description);
            outState.putBoolean("state_has_content", cdv.hasContent);
            if (!cdv.hasContent) {
                outState.putString("state_no_content_text", ((FLStaticTextView) cdv.findViewById(R.id.no_content_description)).getText().toString());
            }
            outState.putString("state_service", cdv.serviceId);
            if (cdv.pageKey != null) {
                outState.putString("state_pagekey", cdv.pageKey);
            }

            // keep the current view's items
            FlipboardManager.setContentDrawerItems(cdv.adapter.getItems());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Replaces every page with one rebuilt page, using no in or out animation, so after
        // restore the drill-down history before the saved page is gone.
        if (savedInstanceState.containsKey("state_title")) {
            ContentDrawerView cdv = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_menu, null);
            cdv.setTitles(savedInstanceState.getString("state_title"),
                    savedInstanceState.getString("state_description"));
            cdv.listView.setOnItemClickListener(this);
            cdv.setItems(FlipboardManager.getContentDrawerItems());
            cdv.setServiceId(savedInstanceState.getString("state_service"));
            cdv.setPageKey(savedInstanceState.getString("state_pagekey"));
            cdv.setHasContent(savedInstanceState.getBoolean("state_has_content"));
            if (!cdv.hasContent) {
                ((FLStaticTextView) cdv.findViewById(R.id.no_content_description)).setText(savedInstanceState.getString("state_no_content_text"));
                cdv.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
                cdv.findViewById(R.id.empty_container).setVisibility(View.GONE);
            }
            drillDownViewFlipper.removeAllViews();
            drillDownViewFlipper.addView(cdv);
            drillDownViewFlipper.setInAnimation(null);
            drillDownViewFlipper.setOutAnimation(null);
            drillDownViewFlipper.showNext();
        }

        // Called after the flipper is rebuilt, so superclass restore sees the new page.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When request code 3 returns result 1 and a second page is open, the page at index 1 is
        // refilled from the first root item of type 3 whose ConfigFolder is in the "featured"
        // group.
        if (requestCode == 3 && resultCode == 1 && drillDownViewFlipper.getChildCount() > 1) {
            // refresh the second view with the "featured" group's items
            ContentDrawerView cdv = (ContentDrawerView) drillDownViewFlipper.getChildAt(1);
            for (ContentDrawerListItem rootItem : FlipboardManager.getActivityFetcher2().items) {
                if (rootItem.getItemType() == 3 && ((ConfigFolder) rootItem).isGroup("featured")) {
                    cdv.adapter.setItems(rootItem.getChildren());
                    cdv.setTitles(rootItem.getTitle(), rootItem.getTitleSuffix());
                    break;
                }
            }
        }
    }

    @Override
    public void setupContent() {
        finish();
    }

    @Override
    public void onBackPressed() {
        boolean hitTopLevel = false;

        // if a selection path was specified, clear it and close
        if (selectionPath != null) {
            hitTopLevel = true;
            selectionPath = null;
        } else if (!drillDownViewFlipper.isAnimating() && drillDownViewFlipper.getChildCount() > 1) {
            // a folder is open over the top level (the flipper's first page): back to the page before it
            drillDownViewFlipper.goBack();
        } else {
            hitTopLevel = true;
        }

        if (hitTopLevel) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate returned early, in which case no listener was ever added.
        if (contentListener != null) {
            FlipboardManager.getActivityFetcher2().removeListener(contentListener);
        }
        super.onDestroy();
    }
}
