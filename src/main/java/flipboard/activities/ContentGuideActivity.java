/*
 * Base for the content guide screens, where drawer lists nest inside drillDownViewFlipper. A click
 * on a list row or a brick either pushes a child list, opens a section, opens a search result or
 * loads a remote folder page. Remote folders are fetched with getSectionLists, and
 * FolderListCallback posts a ShowFolderItems runnable to the main thread to fill the view that was
 * pushed beforehand. State carries across instances through FlipboardManager: onStop saves the
 * instance state there, and restoreState replays it on a fresh start when the contentDrawerOpened
 * flag is set.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import flipboard.app.AppInfo;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.FLSearchView;
import flipboard.gui.FLViewFlipper;
import flipboard.gui.ToastUtil;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.util.Log2;
import flipboard.util.NavigationHelper;

import java.util.List;

/**
 * drillDownViewFlipper stays null until a subclass calls initDrillDownView, and onItemClick and
 * addDrawerView both push views onto it.
 */
public abstract class ContentGuideActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {

    public static Log2 log = Log2.getLogger("contentdrawer");
    protected FLViewFlipper drillDownViewFlipper;

    /**
     * Called from openSection on tablets before the section opens.
     */
    public abstract void setupContent();

    protected final void initDrillDownView() {
        this.drillDownViewFlipper = (FLViewFlipper) findViewById(flipboard.app.R.id.content_drawer_drill_down_view_flipper);
        // restoreState checks this global flag, so a saved bundle is replayed only after some
        // guide screen has set it.
        FlipboardManager.getActivityFetcher2().contentDrawerOpened = true;
    }

    protected final void restoreState(Bundle savedInstanceState) {
        // Only a fresh start (no system-saved state) replays the bundle kept by onStop. The bundle
        // and the cached drawer items are cleared right after, so each saved bundle is replayed
        // once.
        if (savedInstanceState == null && FlipboardManager.getActivityFetcher2().contentDrawerOpened) {
            if (FlipboardManager.getSavedBundle() != null) {
                onRestoreInstanceState(FlipboardManager.getSavedBundle());
                FlipboardManager.setSavedBundle(null);
                FlipboardManager.setContentDrawerItems(null);
            }
        }
    }

    /**
     * The view's tag must be a ContentDrawerListItem. Type 8 items are cast to SectionListItem and
     * type 4 items to ConfigSection, and for these an existing user section with the same remote
     * id is reused. Any other type, or an id the user lacks, gets a section built from the drawer
     * item.
     */
    public void onBrickClicked(View view) {
        Section section = null;
        ContentDrawerListItem item = (ContentDrawerListItem) view.getTag();
        if (item.getItemType() == 8) {
            SectionListItem sectionListItem = (SectionListItem) item;
            section = FlipboardManager.instance.getUser().findSection(sectionListItem.remoteid.toString());
        } else if (item.getItemType() == 4) {
            ConfigSection configSection = (ConfigSection) item;
            section = FlipboardManager.instance.getUser().findSection(configSection.remoteid.toString());
        }
        if (section == null) {
            section = Section.fromDrawerItem((ContentDrawerListItem) view.getTag());
        }
        openSection(section, "contentGuide");
    }

    @Override
    protected void onStop() {
        // Saves state into FlipboardManager on every stop, so a later instance can restore it
        // through restoreState even without a system bundle.
        Bundle bundle = new Bundle();
        onSaveInstanceState(bundle);
        FlipboardManager.setSavedBundle(bundle);
        super.onStop();
    }

    /**
     * Without a network, only an error toast is shown and nothing opens. Otherwise the intent is
     * built from the section's remote id and the path, and the section is added to the user if no
     * section with that remote id exists yet. On tablets, setupContent runs first and the intent
     * asks for other section activities to finish.
     */
    public final void openSection(Section section, String path) {
        if (!NetworkManager.isNetworkAvailable()) {
            ToastUtil.showError(this, getString(flipboard.app.R.string.network_not_available));
            return;
        }
        Intent intent = NavigationHelper.createSectionIntent(this, section.tocSection.getRemoteid(), path);
        if (AppInfo.isTablet2()) {
            setupContent();
            intent.putExtra("should_finish_other_section_activites", true);
        }
        if (flipboardManager.getUser().findSection(section.tocSection.getRemoteid()) == null) {
            flipboardManager.getUser().addSection(section);
        }
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Disabled rows only show the limited-access alert, and only when they name a service.
        // Rows with children open a nested list with animation. Leaf rows are handled by type: 4,
        // and 8 with type "feed", open a section; 8 with type "folder" and a page key loads that
        // page; 9 is cast to a search item and opened; anything else is ignored.
        ContentDrawerListItem item = (ContentDrawerListItem) adapterView.getAdapter().getItem(position);
        if (item.isDisabled()) {
            if (item.getService() != null) {
                FlipboardManager.instance.tryShowLimitedAccessAlert(this, item.getService(), true, null);
            }
        } else if (item.getChildren() != null) {
            addDrawerView(item, true);
        } else {
            switch (item.getItemType()) {
                case 4:
                    openSection(Section.fromDrawerItem(item), "contentGuide");
                    break;
                case 8:
                    SectionListItem sectionListItem = (SectionListItem) item;
                    if (sectionListItem.type.equals("feed")) {
                        openSection(Section.fromDrawerItem(item), "contentGuide");
                        break;
                    } else if (sectionListItem.type.equals("folder") && sectionListItem.pageKey != null) {
                        FlipboardManager flipboardManager = FlipboardManager.instance;
                        ConfigService service = FlipboardManager.getConfigService(sectionListItem.service);
                        // The empty list view is pushed before the request, and FolderListCallback
                        // later fills it or shows its empty state.
                        ContentDrawerView menuView = (ContentDrawerView) View.inflate(this, flipboard.app.R.layout.content_drawer_menu, null);
                        menuView.listView.setOnItemClickListener(this);
                        this.drillDownViewFlipper.addViewAnimated(menuView);
                        String str = sectionListItem.pageKey;
                        User user = FlipboardManager.instance.getUser();
                        FlipboardManager.instance.asService().getSectionLists(user, service, str, new FolderListCallback(this, menuView, service));
                    }
                    break;
                case 9:
                    ((FLSearchView.SearchListItem) (Object) item).open();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For type 3 rows (ConfigFolder), a non-null categoryTitle replaces the name as the header,
     * and the "_favorites_" group clears the empty message. With addSlide the view is added
     * animated; otherwise it is added and shown at once.
     */
    protected final ContentDrawerView addDrawerView(ContentDrawerListItem item, boolean addSlide) {
        ContentDrawerView menuView = (ContentDrawerView) View.inflate(this, flipboard.app.R.layout.content_drawer_menu, null);
        String str = null;
        if (item.getItemType() == 3) {
            str = ((ConfigFolder) item).categoryTitle;
        }
        menuView.setHeader(str == null ? item.getName() : str, item.getDescription());
        menuView.setServiceId(item.getService());
        menuView.adapter.setItems(item.getChildren());
        menuView.listView.setOnItemClickListener(this);
        if (item.getItemType() == 3 && ((ConfigFolder) item).isGroup("_favorites_")) {
            menuView.setEmptyMessage(null);
        }
        if (addSlide) {
            this.drillDownViewFlipper.addViewAnimated(menuView);
        } else {
            this.drillDownViewFlipper.addView(menuView);
            this.drillDownViewFlipper.setDisplayedChild(this.drillDownViewFlipper.indexOfChild(menuView));
        }
        return menuView;
    }

    /**
     * Picks the tablet or phone activity class by device. A null path opens the guide at its top
     * level, and "profile" opens straight to the favorites category.
     */
    public static void startContentGuide(Activity activity, String path) {
        Class cls;
        if (AppInfo.isTablet2()) {
            cls = ContentDrawerTabletActivity.class;
        } else {
            cls = ContentDrawerPhoneActivity.class;
        }
        Intent intent = new Intent(activity, cls);
        intent.putExtra("selection_path", path);
        if ("profile".equals(path)) {
            intent.putExtra("extra_open_to_category", "content_drawer_category_favorites");
        }
        activity.startActivity(intent);
        // Only tablets get the slide-in transition.
        if (AppInfo.isTablet2()) {
            activity.overridePendingTransition(flipboard.app.R.anim.slide_in_from_end, -1);
        }
    }

    @Override
    public String getPageName() {
        return "content_guide";
    }

    /**
     * Callback for the getSectionLists call started in onItemClick; it holds the target view and
     * the service, so results land in the view pushed for that request.
     */
    static final class FolderListCallback implements FlapApi.SectionListCallback {
        final ContentGuideActivity contentGuideActivity;
        final ContentDrawerView menuView;
        final ConfigService service;

        FolderListCallback(ContentGuideActivity contentGuideActivity, ContentDrawerView contentDrawerView, ConfigService configService) {
            this.contentGuideActivity = contentGuideActivity;
            this.menuView = contentDrawerView;
            this.service = configService;
        }

        @Override
        public final void onError(String str) {
            this.menuView.showEmpty();
        }

        @Override
        public final void onSuccess(SectionListResult sectionListResult) {
            List<ContentDrawerListItem> items = sectionListResult.getItems();
            // A null or empty page, like a request error, ends in the view's empty state.
            if (items == null || items.isEmpty()) {
                this.menuView.showEmpty();
            } else if (this.service.id.equals("flipboard")) {
                showFolderItems(items, sectionListResult.pageKey, FlipboardManager.instance.getUser().getAccount("flipboard"));
            } else {
                showFolderItems(items, sectionListResult.pageKey, null);
            }
        }

        private void showFolderItems(List<ContentDrawerListItem> list, String str, Account account) {
            // Posting to the main thread keeps the view updates there, whichever thread calls
            // onSuccess.
            FlipboardManager.runOnMainThread(new ShowFolderItems(this, account, str, list));
        }
    }

    /**
     * Shows a loaded folder's rows in its list, on the main thread (posted by FolderListCallback).
     * For the app's own service the rows are those of the signed-in account, which is kept with them.
     */
    static final class ShowFolderItems implements Runnable {
        final FolderListCallback callback;
        final Account account;
        final String pageKey;
        final List<ContentDrawerListItem> items;

        ShowFolderItems(FolderListCallback callback, Account account, String pageKey, List<ContentDrawerListItem> items) {
            this.callback = callback;
            this.account = account;
            this.pageKey = pageKey;
            this.items = items;
        }

        @Override
        public void run() {
            // The service id, the page key and then the items are set on the view in that order.
            callback.menuView.setServiceId(account != null ? account.getService() : callback.service.id);
            callback.menuView.setPageKey(pageKey);
            callback.menuView.setItems(items);
        }
    }
}
