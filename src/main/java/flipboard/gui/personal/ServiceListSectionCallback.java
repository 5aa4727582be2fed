/*
 * Receives the answer to a section-list request for ServiceListFragment and fills or empties that
 * fragment's drawer view. A missing or empty item list and an error both show the empty state,
 * while a non-empty list goes to the drawer adapter together with the result's pageKey.
 */
package flipboard.gui.personal;

import flipboard.gui.ContentDrawerView;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;

import java.util.List;

final class ServiceListSectionCallback implements FlapApi.SectionListCallback {
    final ServiceListFragment fragment;
    final ContentDrawerView drawerView;
    final ConfigService configService;

    ServiceListSectionCallback(ServiceListFragment fragment, ContentDrawerView drawerView, ConfigService configService) {
        this.fragment = fragment;
        this.drawerView = drawerView;
        this.configService = configService;
    }

    @Override
    public final void onSuccess(SectionListResult output) {
        SectionListResult result = (SectionListResult) output;
        List<ContentDrawerListItem> items = result.getItems();

        // A null item list is handled the same way as an empty one.
        if (items == null || items.isEmpty()) {
            drawerView.showEmpty();
        } else {
            // For the "flipboard" service id, the user's account with that id is looked up and
            // passed along; other services pass null.
            if (configService.id.equals("flipboard")) {
                // Pass the user's Flipboard account along with the items
                Account account = FlipboardManager.instance.getUser().getAccount("flipboard");
                showItems(items, result.pageKey, account);
            } else {
                // Just display the rows to the user from this service
                showItems(items, result.pageKey, null);
            }
        }
    }

    @Override
    public final void onError(String message) {
        drawerView.showEmpty();
    }


    private void showItems(final List<ContentDrawerListItem> items, final String firstPageKey, final Account account) {
        FlipboardManager flipboardManager = FlipboardManager.instance;
        // setItems is posted to the main thread so the adapter is changed there; the result's
        // pageKey goes in with the items as the first page key.
        flipboardManager.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                drawerView.adapter.setItems(items, firstPageKey);
            }
        });
    }

}
