package flipboard.activities;

import flipboard.model.ContentDrawerListItem;
import flipboard.service.Account;

import java.util.List;

/**
 * Shows a loaded folder's rows in its list, on the main thread (posted by ContentGuideActivity$1).
 * For the app's own service the rows are those of the signed-in account, which is kept with them.
 */
final class ContentGuideActivity$1$1 implements Runnable {
    final ContentGuideActivity$1 callback;
    final Account account;
    final String pageKey;
    final List<ContentDrawerListItem> items;

    ContentGuideActivity$1$1(ContentGuideActivity$1 callback, Account account, String pageKey, List<ContentDrawerListItem> items) {
        this.callback = callback;
        this.account = account;
        this.pageKey = pageKey;
        this.items = items;
    }

    @Override
    public void run() {
        callback.menuView.setServiceId(account != null ? account.getService() : callback.service.id);
        callback.menuView.setPageKey(pageKey);
        callback.menuView.setItems(items);
    }
}
