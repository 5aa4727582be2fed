/*
 * Helpers used around sharing. They shrink or copy local images for a flip and add, remove or
 * unfollow magazine items through FlipboardManager requests. They delete a magazine and clean up
 * the local copy, pass share targets through intent extras as flat string lists, and start a
 * contributor invite from a shortened section link. Network results come back through callbacks or
 * an Rx chain tied to the activity.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.board.MagazineDialogs;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.FlapApi;
import flipboard.service.FlapRequests;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionManager;
import flipboard.toolbox.ViewUtil;
import flipboard.toolbox.events.AndroidObservables;
import flipboard.toolbox.events.DefaultSubscriber;
import flipboard.toolbox.usage.UsageEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import rx.functions.Action1;

/**
 * Helper methods for sharing content
 */
public final class ShareHelper {

    /**
     * The logger is shared with ShareActivity, so messages from both appear under the same log.
     */
    public static final Log2 log = ShareActivity.log;

    /**
     * Downscales the image at the given path to fit a size limit that is larger on wifi.
     */
    public static String loadTextFile(Activity context, String imagePath) {
        // The size limit is 2097152 bytes (2 MiB) on wifi and 589824 bytes (576 KiB) otherwise.
        // FlipboardUtils.downscaleImage fits the image to that limit.
        int allotedSpace = NetworkManager.instance.isOnWifi() ? 1024 * 1024 * 2 : 1024 * 576;
        String base64EncodedImage = null;
        try {
            base64EncodedImage = FlipboardUtils.downscaleImage(context, imagePath, allotedSpace);
        } catch (IOException ex) {
            Log2.main.error(ex);
        }
        return base64EncodedImage;
    }

    /**
     * A copy of the local image (a content: or file: uri, or a path) as a JPEG file in the app's
     * cache, for a flip to send (loadTextFile scales it down then); its path, or null when the image
     * cannot be read.
     */
    public static String createShareableImage(Activity activity, String sourceUrl) {
        android.net.Uri uri = android.net.Uri.parse(sourceUrl);
        // A string without a scheme is treated as a file path and opened directly. content: and
        // file: URIs go through the content resolver. Both streams are closed by the try block.
        try (java.io.InputStream in = uri.getScheme() == null ? new java.io.FileInputStream(sourceUrl)
                : activity.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null, and decodeStream returns null for data it cannot
            // decode. Both cases end with a null result.
            android.graphics.Bitmap bitmap = in != null ? android.graphics.BitmapFactory.decodeStream(in) : null;
            if (bitmap == null) {
                return null;
            }
            java.io.File dir = new java.io.File(activity.getCacheDir(), "shared_images");
            dir.mkdirs();
            // createTempFile gives every call a new file name, so earlier copies are not
            // overwritten.
            java.io.File file = java.io.File.createTempFile("flip", ".jpg", dir);
            try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                // The copy is written as JPEG at quality 90, whatever the source format was.
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            log.warning("no shareable copy of %s: %s", sourceUrl, e);
            return null;
        }
    }

    /**
     * Checks locally before asking the server. The magazine must resolve to a target, and the user
     * must own the magazine or have authored the item. Otherwise a warning is logged and the
     * callback is never called.
     */
    public static void removeItemFromMagazine(Section magazine, FeedItem item, FlapApi.Callback<Map<String, Object>> callback) {
        FlipboardManager flipboardManager = FlipboardManager.instance;
        String magazineTarget = FlipboardUtils.getMagazineTargetFor(magazine, item);
        boolean canRemoveItem = magazineTarget != null
                && (magazine.isOwnedBy(flipboardManager.getUser()) || item.isAuthor(flipboardManager.getUser()));
        if (!canRemoveItem) {
            Log2.main.warning("can't remove item %s from magazine %s", item.getTitle(), magazineTarget);
            return;
        }
        flipboardManager.new RemoveMagazineItemRequest(flipboardManager.getUser()).start(magazineTarget, item, callback);
    }

    /**
     * Sends the item to the magazine target taken from the section's metadata by calling
     * setMagazineCover with that item.
     */
    public static void addItemToMagazine(final Section tocSection, FeedItem item, FlapApi.Callback<Map<String, Object>> callback) {
        FlipboardManager flipboardManager = FlipboardManager.instance;
        String magazineTarget = tocSection.getMeta2().getMagazineTarget();
        flipboardManager.setMagazineCover(flipboardManager.getUser(), magazineTarget, item, callback);
    }

    /**
     * Calls setMagazineCover for the magazine's target with a null item.
     */
    public static void unfollowMagazine(Magazine magazine, FlapApi.Callback<Map<String, Object>> callback) {
        FlipboardManager.instance.setMagazineCover(FlipboardManager.instance.getUser(), magazine.magazineTarget, null, callback);
    }

    /**
     * Asks the server to delete the magazine. Local state is updated only in the success callback,
     * and failures show a toast.
     */
    public static void deleteMagazine(final FlipboardActivity activity, final String magazineTarget) {
        final FlipboardManager flipboardManager = FlipboardManager.instance;
        flipboardManager.new DeleteMagazineRequest(flipboardManager.getUser()).delete(magazineTarget, new FlapApi.Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                log.info("magazine deleted %s", response);
                SectionManager user = flipboardManager.getUser();
                String target = magazineTarget;
                Magazine m = null;
                // The local magazine list may be null. In that case nothing is removed locally,
                // but the change events below are still posted.
                if (user.magazines != null) {
                    Iterator<Magazine> i = user.magazines.iterator();
                    while (i.hasNext()) {
                        Magazine tempMagazine = i.next();
                        // The first magazine whose target matches is the one removed.
                        if (tempMagazine.magazineTarget.equals(target)) {
                            m = tempMagazine;
                            break;
                        }
                    }
                }
                if (m != null) {
                    user.magazines.remove(m);
                    Section tocSection = user.getSectionById(m.remoteid);
                    // The matching subscribed section is removed too, if the user follows it.
                    if (tocSection != null && user.removeSection(tocSection)) {
                        SectionManager.log.info("Removed magazine from subscriptions because it was removed from 'My magazines'", new Object[0]);
                    }
                }
                // MAGAZINES_CHANGED goes both to the event bus and to the observers, followed by
                // MAGAZINE_REMOVED. These fire even when no local magazine matched.
                user.eventBus.post(new SectionManager.SectionEventData(SectionManager.AccountEvent.MAGAZINES_CHANGED, user, null));
                user.notifyObservers(SectionManager.AccountEvent.MAGAZINES_CHANGED, null);
                FlipboardManager.instance.getUser().eventBus.post(new SectionManager.SectionEventData(SectionManager.AccountEvent.MAGAZINE_REMOVED, FlipboardManager.instance.getUser(), null));
            }

            @Override
            public void onError(String errorMessage) {
                // The toast is posted through runOnMainThread, not shown from the callback's
                // thread.
                FlipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        MagazineDialogs.showDeleteFailedToast(activity);
                    }
                });
                log.info("deleting magazine failed %s", errorMessage);
            }
        });
    }

    /**
     * Encodes a map of share targets in an intent extra with pairs of string keys and string values
     * @param intent The intent to write to
     * @param shareTargets a map of share targets
     */
    public static void putShareTargets(Intent intent, Map<String, Object> shareTargets) {
        // A null or empty map writes no extra, so getShareTargets returns null for this intent.
        if (shareTargets != null && shareTargets.size() > 0) {
            // The map is flattened as key, value, key, value. For example, {"a": 1} becomes ["a",
            // "1"].
            ArrayList<String> targetsArray = new ArrayList<>(shareTargets.size() * 2);
            for (Map.Entry<String, Object> entry : shareTargets.entrySet()) {
                targetsArray.add(entry.getKey());
                targetsArray.add(entry.getValue().toString());
            }
            intent.putStringArrayListExtra("flipboard.extra.selectedShareTargets", targetsArray);
        }
    }

    /**
     * Extracts the key/value pairs of share targets stored in an intent extra.
     * @param intent The intent with the share target information
     * @return string keys and string values of targets for sharing, or null if there are none
     */
    public static Map<String, Object> getShareTargets(Intent intent) {
        List<String> shareTargetsArray = intent.getStringArrayListExtra("flipboard.extra.selectedShareTargets");
        if (shareTargetsArray != null && shareTargetsArray.size() > 0) {
            android.support.v4.util.ArrayMap<String, Object> shareTargets = new android.support.v4.util.ArrayMap<>();
            // Entries are read two at a time while i < size - 1, so an odd trailing key without a
            // value is skipped. For example, with three entries only indexes 0 and 1 are read.
            for (int i = 0; i < shareTargetsArray.size() - 1; i += 2) {
                String target = shareTargetsArray.get(i);
                String shareUrl = shareTargetsArray.get(i + 1);
                // Pairs whose value is null are dropped.
                if (shareUrl != null) {
                    shareTargets.put(target, shareUrl);
                }
            }
            return shareTargets;
        }
        return null;
    }

    /**
     * Shortens the section's link, passes the result to InviteContributorCallback, binds the chain
     * to the activity's lifecycle and subscribes with a DefaultSubscriber.
     */
    public static void fetchContributors(final FlipboardActivity activity, final Section tocSection, final String navFrom) {
        FlapRequests.shortenSection2(activity,
                tocSection.tocSection.getRemoteid(), tocSection.getDisplayTitle(), tocSection.tocSection.getImageUrl(), true)
        .doOnNext(new InviteContributorCallback(activity, tocSection, navFrom))
                .compose(AndroidObservables.bindActivity(activity)).subscribe(new DefaultSubscriber());
    }

    /**
     * Takes the shortened link and title from the Rx result and starts the invite with the section
     * and navigation source it was built with.
     */
    final static class InviteContributorCallback implements Action1<Pair<String, String>> {
        final boolean sendInvite = true;

        final FlipboardActivity activity;
        final Section tocSection;
        final String navFrom;

        InviteContributorCallback(FlipboardActivity activity, Section tocSection, String navFrom) {
            this.activity = activity;
            this.tocSection = tocSection;
            this.navFrom = navFrom;
        }

        /**
         * The pair holds the short link first and the magazine's title second.
         */
        @Override
        public void call(Pair<String, String> result) {
            String shortLink = result.first;
            String title = result.second;
            if (sendInvite) {
                sendContributorInvite(activity, tocSection, shortLink, title, navFrom);
            } else {
                showInviteContributorMessage(activity, tocSection, tocSection.tocSection.getImageUrl(), shortLink, navFrom);
            }
        }
    }

    /**
     * Builds the invite through SocialHelper using the cover item's author name, the section
     * title, the short link and the returned title. It then logs tap_invite_contributor with email
     * as the target.
     */
    static void sendContributorInvite(final FlipboardActivity activity, final Section tocSection, String shortLink,
                                      String title, String navFrom) {
        SocialHelper.composeContributorInvite(activity, tocSection.coverItem.getAuthorDisplayName(),
                tocSection.getDisplayTitle(), shortLink, title);
        UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.magazine_id, tocSection.tocSection.getRemoteid()).set(UsageEvent.CommonEventData.url, shortLink)
                .set(UsageEvent.CommonEventData.partner_id, tocSection.getMeta2().getPartnerId())
                .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                .set(UsageEvent.CommonEventData.nav_from, navFrom).submit();
    }

    /**
     * Shares plain text made from the section title and the image URL. The usage event records the
     * short link and carries no target_id.
     */
    static void showInviteContributorMessage(FlipboardActivity activity, Section tocSection, String imageUrl, String shortLink, String navFrom) {
        String title = tocSection.getDisplayTitle();
        Context context = AppInfo.instance.getApplication();
        ViewUtil.shareText(activity, String.format(context.getString(R.string.message_invite_to_contribute_body), title, imageUrl));
        UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.magazine_id, tocSection.tocSection.getRemoteid()).set(UsageEvent.CommonEventData.url, shortLink)
                .set(UsageEvent.CommonEventData.partner_id, tocSection.getMeta2().getPartnerId())
                .set(UsageEvent.CommonEventData.nav_from, navFrom).submit();
    }

}
