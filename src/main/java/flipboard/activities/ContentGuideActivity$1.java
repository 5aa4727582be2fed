package flipboard.activities;

import flipboard.gui.ContentDrawerView;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;

import java.util.List;

/**
 * Fills a folder list opened in onItemClick once its section list loads. Errors and empty or null
 * results show the list's empty state.
 */
final class ContentGuideActivity$1 implements FlapApi.SectionListCallback {
    final ContentGuideActivity contentGuideActivity;
    final ContentDrawerView menuView;
    final ConfigService service;

    ContentGuideActivity$1(ContentGuideActivity contentGuideActivity, ContentDrawerView contentDrawerView, ConfigService configService) {
        this.contentGuideActivity = contentGuideActivity;
        this.menuView = contentDrawerView;
        this.service = configService;
    }

    @Override
    public final void onError(String str) {
        this.menuView.showEmpty();
    }

    @Override
    public final void onSuccess(SectionListResult obj) {
        SectionListResult sectionListResult = (SectionListResult) obj;
        List<ContentDrawerListItem> items = sectionListResult.getItems();
        if (items == null || items.isEmpty()) {
            this.menuView.showEmpty();
        } else if (this.service.id.equals("flipboard")) {
            showFolderItems(items, sectionListResult.pageKey, FlipboardManager.instance.getUser().getAccount("flipboard"));
        } else {
            showFolderItems(items, sectionListResult.pageKey, null);
        }
    }

    /**
     * The list update is posted to the main thread rather than run inside the callback.
     */
    private void showFolderItems(List<ContentDrawerListItem> list, String str, Account account) {
        FlipboardManager manager = FlipboardManager.instance;
        FlipboardManager.runOnMainThread(new ContentGuideActivity$1$1(this, account, str, list));
    }
}
