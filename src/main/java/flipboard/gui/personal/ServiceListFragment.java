/*
 * Lists the sections and folders that a linked service account offers and opens whichever one is
 * tapped. The arguments set in newInstance choose one of two sources in onCreateView. With an
 * empty pageKey the rows are the children of a SectionListItem passed as JSON; otherwise they are
 * requested through getSectionLists and delivered to the drawer view by
 * ServiceListSectionCallback. The options menu adds the service's web links and a sign-out or
 * remove item, and signOut confirms through a dialog before unlinking the service or logging out.
 * isGoogleReader, set in onCreateView, decides the wording of both the menu item and the dialog.
 */
package flipboard.gui.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardFragment;
import flipboard.activities.ServiceListActivity;
import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.ConfirmDialogListener;
import flipboard.json.JsonParser;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.WebLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.toolbox.StringUtil;
import flipboard.util.FlipboardUtils;
import flipboard.util.NavigationHelper;

import java.util.List;

/**
 * Fragment that displays a ListView of sections connected to an authenticated account
 */
public class ServiceListFragment extends FlipboardFragment implements AdapterView.OnItemClickListener {
    @BindView(R.id.content_drawer_menu_list)
    ListView serviceList;

    @BindView(R.id.toolbar)
    FLToolbar toolbar;

    /**
     * Read from the arguments in onCreateView; used to look up the service config, its web links
     * and the service to sign out of.
     */
    String serviceId;

    /**
     * Set only in the pageKey branch of onCreateView; stays false when the rows come from JSON.
     */
    private boolean isGoogleReader;

    /**
     * All four values go into the argument bundle under the keys that onCreateView reads back, so
     * they are kept when the fragment is recreated.
     */
    public static ServiceListFragment newInstance(String serviceId, String pageKey, String title, String sectionListItemJson) {
        ServiceListFragment fragment = new ServiceListFragment();
        Bundle args = new Bundle();
        args.putString("service_id", serviceId);
        args.putString("pageKey", pageKey);
        args.putString("title", title);
        args.putString("sectionListItem", sectionListItemJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; its adapter receives the rows in both branches below.
        ContentDrawerView drawerView = (ContentDrawerView) View.inflate(getActivity(), R.layout.content_drawer_menu, null);

        ButterKnife.bind(this, drawerView);
        // The toolbar field is filled only by the binding above, so the binding must run before
        // the toolbar becomes the action bar.
        getFlipboardActivity().setSupportActionBar(toolbar);

        // Without this call, the host does not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        serviceId = args.getString("service_id");

        FlipboardManager flipboardManager = FlipboardManager.instance;
        ConfigService configService = flipboardManager.getConfigService(serviceId);
        serviceList.setOnItemClickListener(this);

        String altTitle = args.getString("title");
        final String pageKey = args.getString("pageKey");

        // An empty or null pageKey means the caller already has the folder's contents, so they are
        // parsed from the JSON argument and added row by row; if parsing yields null, the list
        // stays empty.
        if (TextUtils.isEmpty(pageKey)) {
            toolbar.setTitle(altTitle);
            SectionListItem listItem = JsonParser.fromJson(args.getString("sectionListItem"), SectionListItem.class);
            if (listItem != null) {
                for (ContentDrawerListItem child : listItem.getChildren()) {
                    drawerView.adapter.addItem(child);
                }
            }
        } else {
            // A null title falls back to the service's configured name.
            if (altTitle == null) {
                altTitle = configService.getName();
            }
            toolbar.setTitle(altTitle);
            isGoogleReader = serviceId.equals("googlereader");

            String str = args.getString("pageKey");
            SectionManager sectionManager = flipboardManager.getUser();
            ServiceListSectionCallback callback = new ServiceListSectionCallback(this, drawerView, configService);
            // The callback later fills or empties drawerView; this branch shows no rows until the
            // request answers.
            flipboardManager.asService().getSectionLists(sectionManager, configService, str, callback);
        }
        return drawerView;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first stops items from an earlier menu creation from piling up.
        menu.clear();
        List<WebLink> links = FlipboardManager.instance.getUser().getWebLinks(serviceId);
        final SparseArray<String> urls = new SparseArray<>();
        for (WebLink link: links) {
            menu.add(link.getTitle());
            // Each URL is keyed by its link title's hashCode, and the click listener hashes the
            // tapped item's title the same way; for example, a link titled "Help" is stored and
            // found under "Help".hashCode().
            urls.put(link.getTitle().hashCode(), link.getUrl());
        }
        // The link listener is added only when at least one link exists, and it returns false for
        // titles it does not hold.
        if (urls.size() > 0) {
            toolbar.addMenuListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem menuItem) {
                    int title = menuItem.getTitle().hashCode();
                    if (menuItem.getTitle() != null && urls.get(title) != null) {
                        FlipboardUtils.openDetailForResult(getActivity(), urls.get(title));
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        // The sign-out item is always added with id menu_sign_out; its label says remove when
        // isGoogleReader is set and sign out otherwise.
        menu.add(Menu.NONE, R.id.menu_sign_out, 0, isGoogleReader ? R.string.remove_button : R.string.sign_out);
        toolbar.addMenuListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == R.id.menu_sign_out) {
                    signOut();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentDrawerListItem item = (ContentDrawerListItem) serviceList.getItemAtPosition(position);
        // Every row is treated as a SectionListItem; its type chooses between opening a feed and
        // opening a folder, and any other type does nothing.
        SectionListItem child = (SectionListItem)item;

        if (child.type.equals("feed")) {
            // A feed reuses the user's section with the same remote id, or is first built from the
            // drawer item and added to the user's sections, and then opens with the "toc" origin.
            Section section = FlipboardManager.instance.getUser().findSectionById(child.remoteid.toString());
            if (section == null) {
                // This is a brand new section
                section = Section.fromDrawerItem(item);
                FlipboardManager.instance.getUser().addSection(section);
            }
            NavigationHelper.openSection(getActivity(), section, "toc");
        } else if (child.type.equals("folder")) {
            ConfigService configService = FlipboardManager.instance.getConfigService(child.service);
            // Without a pageKey the folder cannot be fetched here, so the item's string form and
            // title go to a new ServiceListActivity along with the account id; with a pageKey, the
            // service list is opened for that page.
            if (child.pageKey == null) {
                // Open a folder but we have no pageKey so load in activity
                Context ctx = getActivity();
                Intent intent = new Intent(ctx, ServiceListActivity.class);
                intent.putExtra("key_account_id", configService.id);
                intent.putExtra("key_section_list_item", child.toString());
                intent.putExtra("key_title", child.getTitle());
                ctx.startActivity(intent);
            } else {
                NavigationHelper.openServiceList(getActivity(), configService, child.pageKey, child.getTitle());
            }
        }
    }

    public void signOut() {
        FlipboardManager flipboardManager = FlipboardManager.instance;
        // Nothing happens when sign-out is disabled.
        if (FlipboardManager.isSignOutDisabled()) {
            return;
        }

        ConfigService configService = flipboardManager.getConfigService(serviceId);
        String title = configService.getName();

        final FlipboardActivity activity = (FlipboardActivity) getActivity();
        // Every variant shares the cancel button; the title, message and confirm action depend on
        // isGoogleReader and the service id.
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        dialogFragment.setNegativeButton(R.string.cancel_button);

        if (isGoogleReader) {
            dialogFragment.title = activity.getString(R.string.confirm_remove_gr_title);
            dialogFragment.message = activity.getString(R.string.confirm_remove_gr_msg);
            dialogFragment.setPositiveButton(R.string.remove_button);
            dialogFragment.listener = new ConfirmDialogListener() {
                @Override
                public final void onConfirm(android.support.v4.app.DialogFragment dialogFragment) {
                    dialogFragment.dismiss();
                    // Removal only unlinks the service and closes the activity.
                    FlipboardManager.instance.unlinkService(serviceId);
                    getActivity().finish();
                }
            };
        } else {
            dialogFragment.title = StringUtil.format(activity.getString(R.string.confirm_sign_out_title_format), title);
            dialogFragment.setPositiveButton(R.string.sign_out);

            // A null serviceId falls through to the generic sign-out message.
            if (serviceId != null && serviceId.equals("flipboard")) {
                dialogFragment.setMessage(R.string.confirm_sign_out_msg_flipboard);
                dialogFragment.listener = new ConfirmDialogListener() {
                    @Override
                    public final void onConfirm(android.support.v4.app.DialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                        // This path logs out the whole session, not just one service: the activity
                        // is finished and logOut is called.
                        activity.finish();
                        FlipboardManager.instance.logOut((FlipboardActivity) getActivity());
                    }
                };
            } else {
                dialogFragment.message = StringUtil.format(activity.getString(R.string.confirm_sign_out_msg_format), title);
                dialogFragment.listener = new ConfirmDialogListener() {
                    @Override
                    public final void onConfirm(android.support.v4.app.DialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                        // Any other service is unlinked by id and the activity is closed.
                        FlipboardManager.instance.unlinkService(serviceId);
                        getActivity().finish();
                    }
                };
            }
        }
        // The dialog is shown under the tag "sign_out" in the activity's fragment manager.
        dialogFragment.show(activity.getSupportFragmentManager(), "sign_out");
    }
}
