/*
 * Shows the user's service accounts in a drawer list: signed-in services come first under a "your
 * accounts" header, then the services that can still be added. The rows are built from
 * services.json, which is opened through FlipboardManager with this fragment as listener. onData
 * parses the file, keeps the parsed services and posts the built rows to the adapter on the main
 * thread. Account added or removed events from the user's SectionManager rebuild the rows from the
 * kept services. Tapping a row either starts a login for that service or, when an account already
 * exists, opens that service's lists.
 */
package flipboard.gui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.DiscoveryAdapter;
import flipboard.gui.ToastUtil;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.ConfirmDialogListener;
import flipboard.io.NetworkManager;
import flipboard.json.JsonParser;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.ConfigSectionConverter;
import flipboard.service.FlipboardManager;
import flipboard.service.SectionManager;
import flipboard.service.WatchedFile;
import flipboard.toolbox.DataObservable;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log2;
import flipboard.util.NavigationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ServicesDrawerFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, WatchedFile.WatchedFileListener, DataObservable {
    /**
     * Created in onCreateView; onData and onChanged replace its items only through
     * runOnMainThread.
     */
    DiscoveryAdapter adapter;
    /**
     * Parsed services from the last onData. It stays null until the first load, so account events
     * that arrive earlier are ignored.
     */
    List<ConfigService> services;
    private WatchedFile configLoader;
    /**
     * Read from the arguments in onCreate; when true, a visibility change logs a toc enter usage
     * event.
     */
    private boolean isTab;

    @Override
    public final void onChanged(Object source, Object arg0, Object arg1) {
        // The user's observer message arrives as arg0; only account additions and removals cause a
        // rebuild.
        SectionManager.AccountEvent message = (SectionManager.AccountEvent) arg0;
        if (message == SectionManager.AccountEvent.ADDED_ACCOUNT || message == SectionManager.AccountEvent.REMOVED_ACCOUNT) {
            FlipboardManager.instance.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    if (services != null) {
                        adapter.setItems(buildServiceList(services));
                    }
                }
            });
        }
    }

    /**
     * newInstance only ever stores false, so fragments made here never log the tab usage event.
     * onCreate reads this argument bundle, so it expects the fragment to be created this way.
     */
    public static ServicesDrawerFragment newInstance() {
        ServicesDrawerFragment fragment = new ServicesDrawerFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("argument_is_tab", false);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTab = getArguments().getBoolean("argument_is_tab");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardActivity activity = getFlipboardActivity();
        final ListView leftDrawer = (ListView) View.inflate(activity, R.layout.left_drawer_listview, null);
        leftDrawer.setDivider(null);
        leftDrawer.setDividerHeight(0);
        adapter = new DiscoveryAdapter(activity);
        leftDrawer.setAdapter(adapter);
        // Both registrations here are undone in onDestroyView(). onData may arrive after this returns.
        configLoader = FlipboardManager.instance.openService("services.json", this);
        FlipboardManager.instance.getUser().addObserver(this);
        leftDrawer.setOnItemClickListener(this);
        return leftDrawer;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // These undo both registrations from onCreateView, so config or account changes stop
        // reaching a destroyed view's adapter.
        configLoader.removeListener(this);
        FlipboardManager.instance.getUser().removeObserver(this);
    }

    @Override
    public final void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (isTab) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
                    .set(UsageEvent.CommonEventData.type, "accounts")
                    .submit();
        }
    }

    @Override
    public final void onData(String filename, byte[] data, boolean isDataFresh) throws IOException {
        // Parsing runs on the calling thread. A null result is reported as an IOException, and the
        // current list is left as it was.
        ConfigServices configServices = JsonParser.fromJson(data, ConfigServices.class);
        if (configServices == null) {
            throw new IOException("Bad data in services.json");
        }
        // Kept so onChanged can rebuild the rows later without parsing the file again.
        services = configServices.services;
        final List<ContentDrawerListItem> items = buildServiceList(services);
        // Only the adapter update is posted to the main thread; the rows are already built.
        FlipboardManager.instance.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                adapter.setItems(items);
            }
        });
    }


    @Override
    public final void onError2(String path) {
        Log2.Logger.error("Loading services failed", new Object[0]);
    }

    @Override
    public final void onServiceDown(String path) {
        Log2.Logger.error("Loading service failed due to maintenance", new Object[0]);
    }

    /**
     * Builds the rows in two passes. The first pass collects every sign-in service except
     * flipboard into customServices. The second adds each service that has an account (again
     * except flipboard) as a copy carrying the profile image, round clipping and screen name,
     * under one header, and drops it from customServices; googlereader without an account is
     * dropped too. Example: [flipboard, twitter signed in, facebook not signed in] gives your
     * accounts, twitter, add account, facebook.
     */
    static List<ContentDrawerListItem> buildServiceList(List<ConfigService> services) {
        int n = services.size();
        List<ConfigService> customServices = new ArrayList<>(n);

        for (ConfigService service : services) {
            if (service.showSignIn && !service.id.equals("flipboard")) {
                customServices.add(service);
            }
        }

        List<ContentDrawerListItem> items = new ArrayList<>(services.size());
        boolean added = false;

        SectionManager sectionManager = FlipboardManager.instance.getUser();
        for (ConfigService cs : services) {
            Account ma = sectionManager.getAccount(cs.id);
            ConfigSectionConverter.LOG.info("    service %s: logged in = %s", cs.id, ma != null);
            if (ma == null && cs.id.equals("googlereader")) {
                // Google Reader is not offered for sign-in here
                customServices.remove(cs);
            } else if (ma != null && !cs.id.equals("flipboard")) {
                // A copy is used so the shared config entry keeps its own icon and description.
                ConfigService accountItem = cs.copy();
                accountItem.icon = String.valueOf(ma.userService.getProfileImageUrl());
                accountItem.clipRound = true;
                accountItem.description = String.valueOf(ma.userService.getScreenname());
                // The header is added once, and only if at least one account row exists.
                if (!added) {
                    String string = String.valueOf(AppInfo.getApplication().getString(R.string.your_accounts));
                    items.add(new ContentDrawerListItemHeader(string, null));
                    added = true;
                }
                items.add(accountItem);
                customServices.remove(cs);
            }
        }

        // No add-account header appears when every sign-in service already has an account.
        if (customServices.size() > 0) {
            String title = AppInfo.getApplication().getString(R.string.add_account_section_title);
            items.add(new ContentDrawerListItemHeader(title, null));
            items.addAll(customServices);
        }

        return items;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ConfigService configService = (ConfigService) adapter.getListItem(position);
        final SectionManager sectionManager = FlipboardManager.instance.getUser();
        // Whether an account exists decides between starting a login and opening the service's
        // lists.
        if (sectionManager.getAccount(configService.id) == null) {
            List<String> faceBookTwitterGooglePlus = Arrays.asList("googleplus", "facebook", "twitter");
            // An anonymous user picking one of these three social services first sees a
            // confirmation that continuing creates an account. Only confirming leads to the same
            // login as the direct path.
            if (sectionManager.isAnonymous() && faceBookTwitterGooglePlus.contains(configService.id)) {
                String description = String.format(getString(R.string.create_account_from_social_network_by_continuing), configService.getName());
                AlertDialogFragment f = new AlertDialogFragment();
                f.message = description;
                f.setPositiveButton(R.string.ok_button);
                f.setNegativeButton(R.string.not_now_button);
                f.listener = new ConfirmDialogListener() {
                    @Override
                    public final void onConfirm(DialogFragment dialogFragment) {
                        startServiceLogin(configService);
                    }
                };
                f.show(getFragmentManager(), "alert_dialog");
            } else {
                startServiceLogin(configService);
            }
        } else {
            // A signed-in service opens its lists, requested with the service id in a getMyLists
            // query.
            String url = "getMyLists?service=" + configService.id;
            NavigationHelper.openServiceList(getActivity(), configService, url, null);
        }
    }

    public final void startServiceLogin(ConfigService configService) {
        // With no network, only an error toast is shown and no login screen opens.
        if (!NetworkManager.instance.isNetworkAvailable()) {
            ToastUtil.showError(getFlipboardActivity(), getString(R.string.network_not_available));
        } else {
            Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
            // ServiceLoginActivity receives the service id and the social-pane origin for usage
            // reporting.
            intent.putExtra("service", configService.id);
            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialPane");
            startActivity(intent);
        }
    }
}
