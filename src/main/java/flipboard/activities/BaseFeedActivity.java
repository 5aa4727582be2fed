/*
 * Base for screens that show one section's feed. onCreate resolves the section from the "sid"
 * extra and adds a new one to the user when the id is not yet known. It also resolves an optional
 * current item from "extra_current_item" and registers the activity as an observer of that
 * section. onDestroy unregisters the observer, and onChanged reacts to the section's relogin
 * messages. The static populateMenu builds item actions for any FlipboardActivity, and its
 * read-later login path hands off to onActivityResult through pendingReadLaterItem and request
 * code 1. The metering click handlers send sign-in and subscribe taps to a web link or to
 * ServiceLoginActivity.
 */
package flipboard.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import flipboard.app.actionbar.ActionBarHost;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.ConfirmDialogListener;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.ItemResolver;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.DataObservable;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.FlipboardUtils;
import flipboard.util.Log2;
import flipboard.util.MeteringHelper;
import flipboard.util.MeteringViewTag;
import flipboard.util.SocialHelper;

import java.util.ArrayList;

public abstract class BaseFeedActivity extends FlipboardActivity implements DataObservable {
    /**
     * Item named by "extra_current_item", after ItemResolver.resolve; it stays null when the extra
     * is absent or no section was found.
     */
    protected FeedItem currentItem;
    /**
     * Raw id from the intent, kept even when findItemById finds nothing.
     */
    protected String currentItemId;
    public final Log2 log = Log2.getLogger("activities");
    protected Section section;
    /**
     * True only after addObserver ran in onCreate, so onDestroy removes the observer only when it
     * was added; onCreate skips registration when the activity is already finishing.
     */
    private boolean sectionObserved;

    /**
     * Only RELOGIN events from the observed section are handled. The payload is cast to a String
     * for the relogin dialog, so senders of that event must attach a String. Other events are
     * ignored.
     */
    @Override
    public final void onChanged(Object source, Object event, Object payload) {
        if (event == Section.SectionMessageType.RELOGIN) {
            flipboardManager.showReloginDialog(this, (String) payload);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate may already have called finish; in that case no section is looked up or
        // observed.
        if (!isFinishing()) {
            Intent intent = getIntent();
            String stringExtra = intent.getStringExtra("sid");
            if (stringExtra != null) {
                // An existing section for the id is reused. Otherwise a placeholder Section
                // holding only the id and the "flipboard" service is created and added to the
                // user, so later lookups by the same id find it.
                this.section = flipboardManager.getUser().findSection(stringExtra);
                if (this.section == null) {
                    this.section = new Section(stringExtra, null, null, "flipboard", null, false);
                    FlipboardManager.instance.getUser().addSection(this.section);
                }
            }
            if (this.section == null && ((intent.getExtras() == null || (intent.hasExtra("sid") && intent.getExtras().size() == 1) || (!intent.hasExtra("sid") && intent.getExtras().size() == 0)) && stringExtra != null)) {
                Log2.main.warning("section not found: %s, %s", stringExtra, intent);
                FlipboardUsageManager.logPerformanceType(UsageEvent.EventAction.unwanted, "FeedActivity_section_null");
                this.section = new Section(stringExtra, null, null, "flipboard", null, false);
                FlipboardManager.instance.getUser().addSection(this.section);
                this.section.ensureItems();
            }
            // The same local now holds the current item id.
            stringExtra = intent.getStringExtra("extra_current_item");
            // Items are looked up only inside the resolved section, so without a section both
            // currentItemId and currentItem stay null.
            if (stringExtra != null && this.section != null) {
                this.currentItemId = stringExtra;
                this.currentItem = this.section.findItemById(stringExtra);
                this.currentItem = ItemResolver.resolve(this.currentItem);
            }
            // This registration pairs with the removal in onDestroy, and sectionObserved records
            // that it happened.
            if (this.section != null) {
                this.sectionObserved = true;
                this.section.addObserver(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.section != null && this.sectionObserved) {
            this.section.removeObserver(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Marks the section read each time the window detaches, passing null as the second
        // argument; section is null when no "sid" extra was given.
        FlipboardManager.instance.markRead(this.section, null);
    }

    public void onItemLoaded(FeedItem feedItem) {
    }

    @Override
    protected String getSectionRemoteId() {
        // Uses the section's remote id when a section was resolved and falls back to the
        // superclass value otherwise.
        return this.section != null ? this.section.tocSection.getRemoteid() : super.getSectionRemoteId();
    }

    @Override
    public final Section getSection() {
        return this.section;
    }

    /**
     * Adds item actions to the toolbar menu along with one click listener that handles them, and
     * adds nothing when the item has no id. The read-later entry needs a shareable item and a
     * read-later service with a display name. View-on-web and flag are added for every item with
     * an id. Mark-unread appears only when the item supports read state and is currently read. The
     * listener returns true for handled ids and false for any other id.
     */
    public static void populateMenu(FLToolbar toolbar, final FeedItem currentItem, final Section section, final FlipboardActivity flipboardActivity) {
        Menu menu = toolbar.getMenu();
        if (currentItem.getId() != null) {
            ConfigService readLaterService = FlipboardManager.instance.getUser().getReadLaterService();
            if (currentItem.getCanShareLink() && readLaterService != null && readLaterService.displayName() != null) {
                menu.add(0, flipboard.app.R.id.menu_item_read_later, 0, StringUtil.format(flipboardActivity.getString(flipboard.app.R.string.save_to_service_format), readLaterService.displayName()));
            }
            menu.add(0, flipboard.app.R.id.menu_item_view_on_web, 0, flipboard.app.R.string.view_on_web_popover);
            menu.add(0, flipboard.app.R.id.menu_item_flag_inappropriate, 0, flipboard.app.R.string.flag_inappropriate);
            if (currentItem.getCanRead() && currentItem.getCanUnread() && currentItem.isRead()) {
                menu.add(0, flipboard.app.R.id.menu_item_mark_unread, 0, flipboard.app.R.string.mark_unread_title);
            }
            FLToolbar.noOp();
            toolbar.addMenuListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case flipboard.app.R.id.menu_item_read_later:
                            // Clears any earlier pending item before either posting now or asking
                            // for a login.
                            flipboardActivity.pendingReadLaterItem = null;
                            // With a service id the item is posted straight away; otherwise a
                            // login dialog is shown.
                            String str = readLaterService == null ? null : readLaterService.id;
                            if (str != null) {
                                SocialHelper.postToService(currentItem, flipboardActivity);
                                return true;
                            }
                            AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                            alertDialogFragment.setTitleId(flipboard.app.R.string.login_alert_title);
                            alertDialogFragment.setMessageId(flipboard.app.R.string.login_alert_read_later_msg_format);
                            alertDialogFragment.setNegativeButtonId(flipboard.app.R.string.cancel_button);
                            alertDialogFragment.setPositiveButtonId(flipboard.app.R.string.login_button);
                            alertDialogFragment.listener = new ConfirmDialogListener() {
                                @Override
                                public final void onPositiveClick(android.support.v4.app.DialogFragment dialog) {
                                    // The item is parked on the activity and the login screen
                                    // starts with request code 1; onActivityResult posts the item
                                    // once the login returns RESULT_OK.
                                    flipboardActivity.pendingReadLaterItem = currentItem;
                                    flipboardActivity.startActivityForResult(new Intent(flipboardActivity, ReadLaterActivity.class).putExtra("finishOnSuccessfulLogin", true), 1);
                                }
                            };
                            alertDialogFragment.show(flipboardActivity.getSupportFragmentManager(), "read_later");
                            return true;
                        case flipboard.app.R.id.menu_item_view_on_web:
                            // Without a source URL nothing opens, yet the listener still reports
                            // the click as handled.
                            if (currentItem.getSourceURL() != null) {
                                String str2;
                                // The first entry of getUrls wins over the source URL, which is
                                // used only when that list is null or empty.
                                if (currentItem.getUrls() == null || currentItem.getUrls().isEmpty()) {
                                    str2 = currentItem.getSourceURL();
                                } else {
                                    str2 = (String) currentItem.getUrls().get(0);
                                }
                                if (currentItem.getContentService() != null) {
                                    Account account = FlipboardManager.instance.getUser().getAccount(currentItem.getContentService());
                                    // When the item's content service has an account with cookies,
                                    // the page opens in the app's detail view with the section's
                                    // remote id; otherwise it goes to an external VIEW intent.
                                    if (!(account == null || account.userService.getCookies() == null)) {
                                        FlipboardUtils.openDetail(flipboardActivity, str2, section != null ? section.tocSection.getRemoteid() : null);
                                        return true;
                                    }
                                }
                                Uri uri = Uri.parse(str2);
                                Intent intent = new Intent("android.intent.action.VIEW", uri);
                                // This is the standard browser extra that lets the browser reuse
                                // one window for links carrying the same application id.
                                intent.putExtra("com.android.browser.application_id", "flipboard");
                                flipboardActivity.startActivity(intent);
                            }
                            break;
                        case flipboard.app.R.id.menu_item_mark_unread: {
                            User user = FlipboardManager.instance.getUser();
                            ArrayList<FeedItem> items = new ArrayList<>();
                            // The item is marked unread locally before the request is sent, and
                            // the callbacks only log, so a failed request still leaves it unread
                            // on the device.
                            currentItem.setRead(false);
                            items.add(currentItem);
                            FlapApi apiClient = FlipboardManager.instance.asService();
                            // The request goes against the section's remote id with a one-item
                            // list.
                            String remoteid = section.tocSection.getRemoteid();
                            FlapApi.Callback callback = new FlapApi.Callback() {
                                @Override
                                public final void onSuccess(Object result) {
                                    Log2.main.info("successfully mark unread item %s ", currentItem.getId());
                                }

                                @Override
                                public final void onError(String error) {
                                    Log2.main.warning("failed to mark unread %s ", currentItem.getId());
                                }
                            };
                            if (items.size() > 0) {
                                apiClient.new MarkReadRequest(user).markUnread(remoteid, items, callback);
                            }
                            break;
                        }
                        case flipboard.app.R.id.menu_item_flag_inappropriate:
                            // Flagging is refused, and the click reported as unhandled, when the
                            // activity is not active.
                            if (flipboardActivity == null || !flipboardActivity.isActive) {
                                return false;
                            }
                            SocialHelper.FlagHelper.flagItem2(flipboardActivity, section, currentItem, "inappropriate", false, null, null);
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public final ActionBarHost getActionBarHost() {
        // Returns null for every feed activity.
        return null;
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 1) {
            FeedItem feedItem = this.pendingReadLaterItem;
            this.pendingReadLaterItem = null;
            if (i2 == -1 && feedItem != null) {
                SocialHelper.postToService(feedItem, this);
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    public void onSignInServiceClicked(View view) {
        openServiceLogin(view, false);
    }

    public void onSubscribeServiceClicked(View view) {
        openServiceLogin(view, true);
    }

    public void onMeteringLogoClicked(View view) {
    }

    /**
     * The view's tag must be a MeteringViewTag, since the first line casts it. For subscribe taps,
     * the service's subscribeWebLink is tried first through FlipboardUrlHandler, and nothing else
     * happens if that link is handled. Otherwise ServiceLoginActivity starts with the service, the
     * origin view type and a subscribe flag. The tag's exit path is then set to subscribe or
     * signIn, and this activity finishes.
     */
    private void openServiceLogin(View view, boolean subscribe) {
        MeteringViewTag exitTagProxy = (MeteringViewTag) view.getTag();
        String service = exitTagProxy.getService();
        boolean handled = false;
        if (subscribe) {
            FlipboardManager manager = FlipboardManager.instance;
            ConfigService configService = FlipboardManager.getConfigService(service);
            // Skipped when the service has no config or an empty link, which falls through to the
            // login screen.
            if (!(configService == null || TextUtils.isEmpty(configService.subscribeWebLink))) {
                handled = FlipboardUrlHandler.handleUrl(this, Uri.parse(configService.subscribeWebLink), exitTagProxy.getViewType().toString(), null);
            }
        }
        if (!handled) {
            Intent intent = new Intent(this, ServiceLoginActivity.class);
            intent.putExtra("service", service);
            Object tag = view.getTag();
            if (tag instanceof MeteringViewTag) {
                intent.putExtra("extra_nav_from", ((MeteringViewTag) tag).getViewType().toString());
            }
            if (subscribe) {
                intent.putExtra("subscribe", true);
                setMeteringExitPath(view, MeteringHelper.MeteringAction.subscribe);
            } else {
                setMeteringExitPath(view, MeteringHelper.MeteringAction.signIn);
            }
            intent.putExtra("extra_usage_login_opened_from", exitTagProxy.getViewType().toString());
            startActivity(intent);
            // finish runs after startActivity, so leaving the login screen does not come back to
            // this feed.
            finish();
        }
    }

    /**
     * Records the metering action on the view's tag; a view whose tag is not a MeteringViewTag is
     * left unchanged.
     */
    private static void setMeteringExitPath(View view, MeteringHelper.MeteringAction action) {
        Object tag = view.getTag();
        if (tag instanceof MeteringViewTag) {
            ((MeteringViewTag) tag).setExitPath(action);
        }
    }
}
