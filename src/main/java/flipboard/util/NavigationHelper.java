package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.activities.DetailActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;
import flipboard.service.FeedItemCache;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Intents for the app's screens.
 */
public class NavigationHelper {
    /** The section of people the server suggests the user follow. */
    static final String FOLLOW_SUGGESTIONS_ID = "auth/flipboard/curator%2FfollowSuggestions";

    /**
     * An intent for the detail screen: the item (or, with a null item, the URL put under
     * "detail_open_url" by the caller) from the section. singleItem shows it alone rather than
     * paging through the section's items; fromSection tells that it was opened from a section's
     * pages; navFrom names the place it was opened from, for usage.
     */
    /**
     * An intent for a section's screen (SectionActivity): the section with the remote id, opened
     * from navFrom.
     */
    public static Intent createSectionIntent(Context context, String remoteId, String navFrom) {
        Intent intent = new Intent(context, flipboard.activities.SectionActivity.class);
        intent.putExtra("sid", remoteId);
        intent.putExtra("flipboard_nav_from", navFrom);
        return intent;
    }

    public static Intent createDetailIntent(Context context, String itemId, String sectionId, boolean singleItem, boolean fromSection, String navFrom) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("extra_current_item", itemId);
        intent.putExtra("sid", sectionId);
        intent.putExtra("extra_single_item", singleItem);
        intent.putExtra("fromSection", fromSection);
        intent.putExtra("flipboard_nav_from", navFrom);
        return intent;
    }

    /** The first-launch screens: the category picker, whose first page is the cover. */
    public static Intent createFirstLaunchIntent(Context context) {
        return new Intent(context, flipboard.activities.FirstLaunchCategoryPickerActivity.class);
    }

    /** The home screen, as the launcher opens it. */
    public static void openHome(Activity activity, String navFrom) {
        Intent intent = new Intent(activity, flipboard.activities.LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("flipboard_nav_from", navFrom);
        activity.startActivity(intent);
    }

    /** The home screen on the contents (favorites) page. */
    public static void openHomeAlternate(Activity activity, String navFrom) {
        Intent intent = new Intent(activity, flipboard.activities.LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("flipboard_nav_from", navFrom);
        intent.putExtra("selection_path", "profile");
        activity.startActivity(intent);
    }

    /** The phone's content guide, on its own screen. */
    public static void openFragmentPage(Activity activity, String navFrom) {
        Intent intent = new Intent(activity, flipboard.activities.ContentDrawerPhoneActivity.class);
        intent.putExtra("flipboard_nav_from", navFrom);
        activity.startActivity(intent);
    }

    public static void openSection(Context context, Section section, String navFrom) {
        context.startActivity(createSectionIntent(context, section.getRemoteId(), navFrom));
    }

    public static void openSectionLink(Context context, FeedSectionLink link, String navFrom) {
        if (link != null && link.remoteid != null) {
            context.startActivity(createSectionIntent(context, link.remoteid, navFrom));
        }
    }

    public static void openMagazine(Context context, Magazine magazine, String navFrom) {
        context.startActivity(createSectionIntent(context, magazine.remoteid, navFrom));
    }

    /** A section the user may not have yet: it is added with what the caller tells of it, then opened. */
    public static void openNewSection(Context context, String remoteId, String feedType, String title, String service, String imageUrl, String navFrom) {
        if (FlipboardManager.INSTANCE.getUser().findSection(remoteId) == null) {
            FlipboardManager.INSTANCE.getUser().addSection(new Section(remoteId, feedType, title, service, imageUrl, false));
        }
        context.startActivity(createSectionIntent(context, remoteId, navFrom));
    }

    /** The items the user liked, as a section. */
    /**
     * The lists of the user's account on the service (ServiceListActivity) from pageKey, titled
     * title (null: the service's name). A read-later service has no lists: its account screen
     * (ReadLaterSignOutActivity) opens, where the user may sign out of it.
     */
    public static void openServiceList(Context context, flipboard.model.ConfigService service, String pageKey, String title) {
        flipboard.service.Account account = FlipboardManager.instance.getUser().getAccount(service.id);
        Intent intent;
        if (account != null && account.meta.isReadLaterService) {
            intent = new Intent(context, flipboard.activities.ReadLaterSignOutActivity.class);
            intent.putExtra("account_name", service.getName());
            intent.putExtra("account_username", account.getScreenName());
            intent.putExtra("account_id", service.id);
        } else {
            intent = new Intent(context, flipboard.activities.ServiceListActivity.class);
            intent.putExtra("key_account_id", service.id);
            intent.putExtra("key_page_key", pageKey);
            intent.putExtra("key_title", title);
        }
        context.startActivity(intent);
    }

    public static void openCuratorLikes(Context context, String userId, String navFrom) {
        context.startActivity(createSectionIntent(context, Section.LIKES_ID, navFrom));
    }

    /** A user's followers or the users they follow (type), on a screen of their own. */
    public static void openFollowList(Context context, String userId, flipboard.service.FlapApi.FollowListType type, String userFullName, String navFrom) {
        String title = context.getString(type == flipboard.service.FlapApi.FollowListType.FOLLOWERS ? flipboard.app.R.string.followers_title : flipboard.app.R.string.following_title);
        Intent intent = flipboard.activities.GenericFragmentActivity.a(context, title, flipboard.activities.GenericFragmentActivity.FRAGMENT_USER_LIST, navFrom);
        intent.putExtra("uid", userId);
        intent.putExtra("listType", type.name());
        intent.putExtra("userFullName", userFullName);
        context.startActivity(intent);
    }

    /** A magazine's owner and contributors, on a screen of their own. */
    public static void openMagazineContributors(Context context, String sectionId, String navFrom) {
        Intent intent = flipboard.activities.GenericFragmentActivity.a(context, context.getString(flipboard.app.R.string.manage_people_title),
                flipboard.activities.GenericFragmentActivity.FRAGMENT_MAGAZINE_CONTRIBUTORS, navFrom);
        intent.putExtra("extra_section_id", sectionId);
        context.startActivity(intent);
    }

    /** People to follow, as a section. */
    public static void openFollowSuggestions(Context context, String userId, String navFrom) {
        context.startActivity(createSectionIntent(context, FOLLOW_SUGGESTIONS_ID, navFrom));
    }

    /**
     * The social card of an item (its comments), opened from a section; the keyboard shows for a
     * reply, and the comments start at the one from that user.
     */
    public static void openSocialCard(Activity activity, Section section, FeedItem item, String navFrom, boolean showKeyboard, boolean showPreview, String fromUser) {
        FeedItemCache.INSTANCE.put(item);
        Intent intent = new Intent(activity, flipboard.activities.CommentsActivity.class);
        intent.putExtra("sid", section.tocSection.getRemoteid());
        intent.putExtra("item_id_string", item.getId());
        intent.putExtra("flipboard_nav_from", navFrom);
        intent.putExtra("show_keyboard", showKeyboard);
        intent.putExtra("show_preview", showPreview);
        intent.putExtra("from_user", fromUser);
        activity.startActivity(intent);
    }

    /** Explore (its cards and search box); a query, when there is one, is searched at once. */
    public static void openSearch(Context context, String query) {
        Intent intent = GenericFragmentActivity.a(context, context.getString(flipboard.app.R.string.search_button), GenericFragmentActivity.TYPE_EXPLORE, "search");
        if (query != null) {
            intent.putExtra("search_text", query);
        }
        context.startActivity(intent);
    }

    /** Settings, on a page (0 the general page, 1 notifications), scrolled to a setting when one is named. */
    public static void openSettings(Context context, int page, String settingKey) {
        Intent intent = new Intent().setClassName(context, "flipboard.activities.SettingsActivity");
        intent.putExtra("settings_page", page);
        intent.putExtra("settings_key", settingKey);
        context.startActivity(intent);
    }

    /** The sign-in screen for the app's own account. */
    public static void openFlipboardLogin(Activity activity, String navFrom) {
        Intent intent = new Intent(activity, flipboard.activities.AccountLoginActivity.class);
        intent.putExtra("extra_nav_from", navFrom);
        activity.startActivity(intent);
    }

    /** An "authorize" link: signs in to the service that the link names. */
    public static void openAuthorize(Context context, Uri uri, String navFrom) {
        Intent intent = new Intent().setClassName(context, "flipboard.activities.ServiceLoginActivity");
        intent.putExtra("service", uri.getQueryParameter("service"));
        intent.putExtra("extra_nav_from", navFrom);
        context.startActivity(intent);
    }

    /** Whether the detail screen can show the item alone (it has a page or text of its own). */
    public static boolean canOpenFeedItem(Activity activity, FeedItem item) {
        return item.getSourceURL() != null || item.getText() != null;
    }

    public static void openArticle(Activity activity, FeedItem item, Section section, String navFrom) {
        activity.startActivity(createDetailIntent(activity, item.getId(), section.getRemoteId(), canOpenFeedItem(activity, item), true, navFrom));
    }

    public static void openVideoArticle(Activity activity, FeedItem item, Section section, String navFrom, FeedItem videoItem) {
        VideoLauncher.openVideo(activity, section, videoItem != null ? videoItem : item, true);
    }

    public static void startArticleForResult(Activity activity, FeedItem item, Section section, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startArticleForResultWithOptions(Activity activity, FeedItem item, Section section, Intent intent, int requestCode, Bundle options) {
        activity.startActivityForResult(intent, requestCode, options);
    }
}
