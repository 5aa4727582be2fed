/*
 * Static helpers for the app's UI and services. They pick drawable resources from a
 * ConfigService's icon styles, open detail screens for URLs, broadcast the signed-in user's tokens
 * to a fixed package list, shrink and cache shared images with their EXIF data, walk view trees
 * and send a flip into a magazine. Most methods stand alone, but getImagePathFromUri and
 * downscaleImage can both end in saveBitmapToCache. That method rewrites the same share_image.jpg
 * on every call, so a later call replaces the file an earlier caller was given. Many helpers read
 * the current user and tokens from the FlipboardManager.instance singleton.
 */
package flipboard.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import flipboard.activities.FlipboardActivity;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.flip.FlipView;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView2;
import flipboard.gui.ToastUtil;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.service.FlapApi;
import flipboard.service.FlapRequests;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.ViewUtil;
import flipboard.toolbox.events.AndroidObservables;
import flipboard.toolbox.events.DefaultSubscriber;
import flipboard.toolbox.listeners.FeedItemHost;
import flipboard.toolbox.usage.UsageEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public final class FlipboardUtils {
    /**
     * Packages that broadcastUserSync targets, one broadcast per entry, in array order.
     */
    private static final String[] syncPackages = {
            "sstream.app", "com.sec.android.magazinewidget",
            "com.samsung.android.internal.headlines", "com.samsung.android.app.headlines", "com.samsung.android.internal.providers.news",
            "flipboard.boxer.debug", "flipboard.boxer.internal", "flipboard.boxer.app"
    };

    /** The stream, ended when the view is detached from its window. */
    public static <T> Observable<T> bindToView(rx.Observable<T> observable, View view) {
        return ViewObservables.bindToView(observable, view);
    }

    /**
     * Builds a new list and leaves the input untouched. An item is kept unless its remote id maps
     * to a section the current user follows. Example: items A and B where only B's remote id is a
     * followed section gives [A]; an empty input gives an empty list.
     */
    public static List<FeedItem> removeHiddenItems(List<FeedItem> items) {
        List<FeedItem> result = new ArrayList<>();
        for (FeedItem item : items) {
            Section section = FlipboardManager.instance.getUser().getSectionById(item.getRemoteid());
            if (section == null || !section.isFollowed()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * A null likeIconStyle is treated as "thumbsUp", and isAuthorized picks the filled or checked
     * variant of each pair. A style outside the four cases falls through the switch and returns 0.
     */
    public static int getLikeIcon(ConfigService configService, boolean isAuthorized) {
        int resource = 0;
        String iconStyle = configService.likeIconStyle != null ? configService.likeIconStyle : "thumbsUp";
        switch (iconStyle) {
        case "star":
            resource = isAuthorized ? R.drawable.actionbar_starred : R.drawable.actionbar_like_star;
            break;
        case "plusOne":
            resource = isAuthorized ? R.drawable.actionbar_plussed : R.drawable.actionbar_like_plus;
            break;
        case "thumbsUp":
            resource = isAuthorized ? R.drawable.actionbar_liked : R.drawable.actionbar_like_like;
            break;
        case "heart":
            resource = isAuthorized ? R.drawable.ic_like_tall_filled : R.drawable.ic_like_tall;
            break;
        }
        return resource;
    }

    /**
     * A null style counts as "retweet"; any style other than "reblog" or "retweet" returns 0.
     */
    public static int getShareIcon(ConfigService configService) {
        int resource = 0;
        String shareStyle = configService.shareIconStyle != null ? configService.shareIconStyle : "retweet";
        if ("reblog".equals(shareStyle)) {
            resource = R.drawable.actionbar_reblog;
        } else if ("retweet".equals(shareStyle)) {
            resource = R.drawable.actionbar_retweet;
        }
        return resource;
    }

    public static int getReplyIcon(ConfigService configService) {
        // Only a config id equal to "twitter" gets the reply icon; every other id, including null,
        // gets the comment icon.
        return ("twitter".equals(configService.id)) ? R.drawable.actionbar_reply : R.drawable.actionbar_comment;
    }

    public static int getSocialLikeIcon(ConfigService configService) {
        // Unlike getLikeIcon, an unknown style here falls to the star drawable instead of 0, and
        // "star" itself also reaches that default.
        String iconStyle = configService.likeIconStyle != null ? configService.likeIconStyle : "thumbsUp";

        switch (iconStyle) {
        case "heart":
            return R.drawable.ic_like_filled;
        case "plusOne":
            return R.drawable.social_plus;
        case "thumbsUp":
            return R.drawable.social_like;
        default:
            return R.drawable.social_star;
        }
    }

    /** Sets the chameleon colors and the checked state of a like icon view. */
    public static void styleLikeView(FLChameleonImageView likeView, boolean darkAlpha, boolean checked) {
        // darkAlpha picks white as the unchecked color, otherwise black; the checked color is
        // brand red either way.
        final int normalColorId = (darkAlpha ? R.color.white : R.color.black);
        final Context context = likeView.getContext();
        final int normalColor = ContextCompat.getColor(context, normalColorId);
        final int checkedColor = ContextCompat.getColor(context, R.color.brand_red);

        // Configure basic color states for the icon view.
        likeView.defaultColor = normalColor;
        likeView.defaultColorEnabled = true;
        likeView.checkedColor = checkedColor;
        likeView.pressedColorEnabled = false;
        likeView.disabledColorEnabled = false;
        // The fields above are plain assignments, so applyColors runs after all of them so the
        // view takes the whole set before setChecked chooses which state shows.
        likeView.applyColors();

        likeView.setChecked(checked);
    }

    public static int getSocialCommentIcon(ConfigService configService) {
        return ("twitter".equals(configService.id)) ? R.drawable.social_reply : R.drawable.social_comment;
    }

    public static int getSocialShareIcon(ConfigService configService) {
        // Any style other than "reblog", including a null style, gives the retweet icon, so this
        // never returns 0.
        String iconStyle = configService.shareIconStyle != null ? configService.shareIconStyle : "retweet";
        return ("reblog".equals(iconStyle)) ? R.drawable.social_reblog : R.drawable.social_retweet;
    }

    public static int getSocialFlipIcon() {
        return R.drawable.social_flip;
    }

    public static void openDetail(Context context, String urlToOpen, String referringSection) {
        // The detail intent is built with no item, and the URL travels in the "detail_open_url"
        // extra.
        Intent intent = NavigationHelper.createDetailIntent(context, null, referringSection, true, false, null);
        intent.putExtra("detail_open_url", urlToOpen);
        context.startActivity(intent);
    }

    public static void openDetailForResult(Activity activity, String urlToOpen) {
        // Same as openDetail but with no referring section and with wide viewport off. It is
        // started for a result with request code 101, the code DetailUrlSpan.onClick also uses.
        Intent intent = NavigationHelper.createDetailIntent(activity, null, null, true, false, null);
        intent.putExtra("detail_open_url", urlToOpen);
        intent.putExtra("use_wide_viewport", false);
        activity.startActivityForResult(intent, 101);
    }

    public static void setViewAlpha(FLTextView2 textView, int color) {
        ViewUtil.setAlpha((View) textView, color);
    }

    public static boolean shouldShowComposeClearWarning() {
        String msg = AppInfo.getApplication().getString(R.string.compose_clear_msg);
        // Returns false only when the language is not English and the message still equals the
        // English text; an English locale, or any translated message, returns true.
        return Locale.getDefault().getLanguage().equals("en") ||
                !msg.equals("All text and attachments will be removed.");
    }

    // mirror anything that isn't a tablet + Arabic
    public static boolean isRtlMirrorNeeded() {
        // True only when the language starts with "ar" and the device is not a tablet; a tablet
        // never mirrors, whatever the locale.
        boolean needsRtlMirror = false;
        if (isArabicLocale() && !AppInfo.isTablet()) {
            needsRtlMirror = true;
        }
        return needsRtlMirror;
    }

    public static boolean isRtlMirrorRequired() {
        // Computes exactly what isRtlMirrorNeeded does, so both give the same answer for the same
        // locale and device.
        boolean needsRtlMirror2 = false;
        if (isArabicLocale() && !AppInfo.isTablet()) {
            needsRtlMirror2 = true;
        }
        return needsRtlMirror2;
    }

    private static boolean isArabicLocale() {
        // startsWith means any language code beginning with "ar" matches. getLanguage holds only
        // the language part, e.g. "ar" for an ar_EG locale.
        return Locale.getDefault().getLanguage().startsWith("ar");
    }

    public static void broadcastUserSync(String userid, String service, String sourceURL, boolean isLogoutRequest) {
        String accessToken = FlipboardManager.instance.getAccessToken();
        String refreshToken = FlipboardManager.instance.getRefreshToken();

        // The broadcast runs when both tokens are present, or on logout even if they are null, in
        // which case null token extras are sent. Otherwise a user id that is not null and not "0"
        // triggers a token request and nothing is broadcast on this call. Example: uid "123" with
        // no refresh token only fetches a token.
        if ((accessToken != null && refreshToken != null) || isLogoutRequest) {
            Intent intent = new Intent("flipboard.app.broadcast.SYNC_USER_CHANGE");
            intent.putExtra("uid", userid);
            intent.putExtra("tuuid", service);
            intent.putExtra("service_name", sourceURL);
            // Action id 0 marks a logout and 1 a sync.
            intent.putExtra("sstream.api.action.id", isLogoutRequest ? 0 : 1);
            intent.addFlags(32);
            intent.putExtra("sstream.api.access.token", accessToken);
            intent.putExtra("sstream.api.refresh.token", refreshToken);

            // One Intent is reused; setPackage retargets it before each send so each broadcast
            // reaches only that package, and receivers must hold the
            // sstream.app.broadcast.SYNC_USER permission.
            for (String pkg : syncPackages) {
                intent.setPackage(pkg);
                AppInfo.getApplication().sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER");
                Log2.log(Log2.LogLevel.DEBUG, "Broadcast sync intent to api lib package %s [userid: %s]  [service: %s]  [logout: %s]" +
                        " [accessToken: %s]  [refreshToken: %s]", pkg, userid, sourceURL,
                        isLogoutRequest, Log2.truncate(6, accessToken),
                        Log2.truncate(6, refreshToken));
            }
        } else if (userid != null && !userid.equals("0")) {
            Log2.log(Log2.LogLevel.DEBUG, "Send request to fetch api accesstoken from flap (uid is %s)", userid);
            // Both callbacks only log; this method does not re-send the broadcast after the token
            // arrives.
            FlipboardManager.instance.requestApiToken(new FlapApi.Callback() {
                @Override
                public void onSuccess(Object apiToken) {
                    Log2.log(Log2.LogLevel.DEBUG, "Successfully fetched api accesstoken from flap", new Object[0]);
                }

                @Override
                public void onError(String errorMessage) {
                    Log2.log(Log2.LogLevel.ERROR, "Failed to fetch api accesstoken from flap: %s", errorMessage);
                }
            });
        }
    }

    /**
     * Package names isBoxerInstalled looks for.
     */
    private static final String[] boxerPackages = { "flipboard.boxer.app", "flipboard.boxer.internal", "flipboard.boxer.debug" };

    /**
     * Compares every installed package against each name in boxerPackages and stops at the first
     * hit. Any exception is swallowed and the answer is false.
     */
    public static boolean isBoxerInstalled() {
        try {
            PackageManager pm = AppInfo.getApplication().getPackageManager();
            List<PackageInfo> packs = pm.getInstalledPackages(0);

            for (PackageInfo pi : packs) {
                for (String pkg : boxerPackages) {
                    if (pi.packageName.equals(pkg)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    public static void trackMagazineEvent(Magazine target, String navFrom) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine);
        String magazineId = target.getAuthStrippedRemoteId();
        // Default magazines also get a magazine_type of "default_" plus the title, e.g. title
        // "News" gives "default_News".
        if (target.magazineIsDefault) {
            String magazineType = ViewUtil.concat("default_", target.title);
            event.set(UsageEvent.CommonEventData.magazine_type, magazineType);
        }
        event.set(UsageEvent.CommonEventData.magazine_id, magazineId);
        event.set(UsageEvent.CommonEventData.magazine_category, target.magazineCategory);
        event.set(UsageEvent.CommonEventData.magazine_name, target.title);
        // Magazine visibility decides between the public_mag and private_mag type.
        event.set(UsageEvent.CommonEventData.type, target.isMagazineVisible() ?
                UsageEvent.EventDataType.public_mag :
                UsageEvent.EventDataType.private_mag);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        // submit comes last so the event carries every field set above.
        event.submit();
    }

    public static String downscaleImage(Context context, String largeImagePath, int targetImagePixelCount) throws IOException {
        // get the image size
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Decoding only bounds fills outWidth and outHeight without loading pixels, so the size
        // check costs no bitmap memory.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(largeImagePath, bounds);
        // resize the bitmap
        double factor = (bounds.outWidth * bounds.outHeight) / (double) targetImagePixelCount;
        if (factor > 1.0) {
            // load bitmap, allocate large memory
            Bitmap original = BitmapFactory.decodeFile(largeImagePath);
            // EXIF is read from the original file now so saveBitmapToCache can copy its tags onto
            // the smaller JPEG.
            ExifInterface exif = new ExifInterface(largeImagePath);
            // Each side is divided by sqrt(factor) so the area lands near the target. Example:
            // 4000x3000 with a target of 3,000,000 gives factor 4, denominator 2, and a 2000x1500
            // bitmap.
            double denominator = Math.sqrt(factor);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, (int)(bounds.outWidth / denominator), (int)(bounds.outHeight / denominator), true);
            //recycle the original bitmap to release memory.
            original.recycle();
            // The returned path now points to the shared cache file, not the caller's image.
            largeImagePath = saveBitmapToCache(context, scaledBitmap, exif);
        }
        return largeImagePath;
    }

    /**
     * Turns a picked image URI into a file path, falling back to decoding the content and caching
     * it. A null URI returns null, and any exception is printed while the path found so far is
     * returned.
     */
    public static String getImagePathFromUri(Uri uri, Activity context) {
        String imagePath = null;
        try {
            if (uri != null) {
                Uri actualUri = uri;
                String uriString = uri.toString();
                if (uriString.startsWith("content://com.android.gallery3d.provider")) {
                    uriString = uriString.replace("com.android.gallery3d", "com.google.android.gallery3d");
                    actualUri = Uri.parse(uriString);
                }
                // try to get the image path
                Cursor cursor = context.managedQuery(actualUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    // An empty result returns null at once and skips the stream fallback below.
                    if (cursor.getCount() == 0) {
                        return null;
                    }
                    imagePath = cursor.getString(column_index);
                } else {
                    // With no cursor, the URI's own path is used as is.
                    imagePath = actualUri.getPath();
                }
                // Reached when the provider gives no DATA value; the content is then decoded into
                // a bitmap and written to the cache.
                if (imagePath == null) {
                    // no file path available, decode the content stream instead
                    try {
                        InputStream in = context.getContentResolver().openInputStream(actualUri);
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                        if (bitmap != null) {
                            // Cached without EXIF, since the source was a stream and not a file.
                            imagePath = saveBitmapToCache(context, bitmap, null);
                        } else {
                            imagePath = null;
                        }
                    } catch (IOException e) {
                        Log2.main.report("Error sharing image to somewhere else, %s", e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagePath;
    }

    @SuppressLint("InlinedApi")
    private static String saveBitmapToCache(Context context, Bitmap bitmap, ExifInterface exifInterface) throws IOException {
        // save the image locally so it can be shared
        File cacheDirectory = context.getCacheDir();

        StringBuilder imageSaveDir = new StringBuilder(cacheDirectory.getAbsolutePath());
        if (imageSaveDir.charAt(imageSaveDir.length() - 1) != '/') {
            imageSaveDir.append("/");
        }
        imageSaveDir.append("share_image").append(".jpg");

        File writePath = new File(imageSaveDir.toString());
        // Deleting first and creating anew means each call replaces any earlier share image.
        writePath.delete();
        writePath.createNewFile();
        compressBitmapToFile(bitmap, writePath);
        // Frees the pixel memory once the JPEG is on disk.
        bitmap.recycle();

        if (exifInterface != null) {
            ExifInterface saveInterface = new ExifInterface(writePath.getAbsolutePath());
            // The tags copied from source to the new file; tags absent from the source are skipped
            // in copyExifAttributes.
            List<String> attributesToCopy = new ArrayList<>();
            attributesToCopy.add(ExifInterface.TAG_F_NUMBER);
            attributesToCopy.add(ExifInterface.TAG_EXPOSURE_TIME);
            attributesToCopy.add(ExifInterface.TAG_ISO_SPEED_RATINGS);
            attributesToCopy.add(ExifInterface.TAG_GPS_ALTITUDE);
            attributesToCopy.add(ExifInterface.TAG_GPS_ALTITUDE_REF);
            attributesToCopy.add(ExifInterface.TAG_DATETIME);
            attributesToCopy.add(ExifInterface.TAG_FLASH);
            attributesToCopy.add(ExifInterface.TAG_FOCAL_LENGTH);
            attributesToCopy.add(ExifInterface.TAG_GPS_DATESTAMP);
            attributesToCopy.add(ExifInterface.TAG_GPS_LATITUDE);
            attributesToCopy.add(ExifInterface.TAG_GPS_LATITUDE_REF);
            attributesToCopy.add(ExifInterface.TAG_GPS_LONGITUDE);
            attributesToCopy.add(ExifInterface.TAG_GPS_LONGITUDE_REF);
            attributesToCopy.add(ExifInterface.TAG_GPS_PROCESSING_METHOD);
            attributesToCopy.add(ExifInterface.TAG_GPS_TIMESTAMP);
            attributesToCopy.add(ExifInterface.TAG_IMAGE_LENGTH);
            attributesToCopy.add(ExifInterface.TAG_IMAGE_WIDTH);
            attributesToCopy.add(ExifInterface.TAG_MAKE);
            attributesToCopy.add(ExifInterface.TAG_MODEL);
            attributesToCopy.add(ExifInterface.TAG_ORIENTATION);
            attributesToCopy.add(ExifInterface.TAG_WHITE_BALANCE);
            // Runs after the JPEG is written, since the destination interface reads and rewrites
            // that file.
            copyExifAttributes(exifInterface, saveInterface, attributesToCopy);
        }

        return writePath.getAbsolutePath();
    }

    private static void copyExifAttributes(ExifInterface srcInterface, ExifInterface destInterface, List<String> attribsToCopy) throws IOException {
        // Only non-null source values are set, so missing tags never overwrite with null.
        for (String attrib : attribsToCopy) {
            String srcValue = srcInterface.getAttribute(attrib);
            if (srcValue != null) {
                destInterface.setAttribute(attrib, srcValue);
            }
        }
        // One save after all tags are set writes the changes to the file; its IOException goes to
        // the caller.
        destInterface.saveAttributes();
    }

    /**
     * Returns the email-shaped part of the first com.google account whose name contains one, or
     * null. find matches a substring, and group returns just the matched text.
     */
    public static String getGoogleAccountEmail(Context context) {
        String email = null;
        try {
            AccountManager manager = AccountManager.get(context);
            Account[] accountsGoogle = manager.getAccountsByType("com.google");
            // take the first account name that matches the email address pattern
            for (Account acc : accountsGoogle) {
                String possibleEmail = acc.name;
                java.util.regex.Pattern p = android.util.Patterns.EMAIL_ADDRESS;
                java.util.regex.Matcher m = p.matcher(possibleEmail);
                if (m.find()) {
                    // got a match
                    email = m.group();
                    break;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            Log2.main.logException(e);
        }
        return email;
    }

    /**
     * Depth-first, pre-order walk of all descendants; the parent itself is not tested. A matching
     * ViewGroup is passed to the consumer and then still searched.
     */
    public static <T extends View> void forEachChildOfType(ViewGroup parent, Class<T> cls, Consumer<T> consumer) {
        final int viewCount = parent.getChildCount();
        for (int i = 0; i < viewCount; i++) {
            View child = parent.getChildAt(i);
            if (cls.isInstance(child)) {
                T childMatchingType = cls.cast(child);
                consumer.accept(childMatchingType);
            }
            if (child instanceof ViewGroup) {
                ViewGroup childParent = (ViewGroup) child;
                forEachChildOfType(childParent, cls, consumer);
            }
        }
    }

    /**
     * Begin walking potential parents of <code>view</code> until a view matching <code>cls</code> type is found.
     * Once found, invoke <code>consumer</code> with the match. If no matches are found, nothing is done.
     */
    public static <T extends View> void forEachAncestorOfType(View view, Class<T> cls, Consumer<T> consumer) {
        // Any view starts the walk, and the view itself is never tested.
        View parent = view;
        while (parent.getParent() instanceof View) {
            View grandparent = (View) parent.getParent();
            if (cls.isInstance(grandparent)) {
                T castMatch = cls.cast(grandparent);
                consumer.accept(castMatch);
                break;
            }
            // A non-matching parent that is not a ViewGroup ends the walk with no call to the
            // consumer.
            if (grandparent instanceof ViewGroup) {
                parent = (ViewGroup) grandparent;
            } else {
                break; // not a ViewGroup
            }
        }
    }

    /**
     * Parses the HTML, then swaps each URLSpan for a DetailUrlSpan so taps open the detail screen
     * instead of the default link handler.
     */
    public static void setLinkedHtmlText(TextView textView, String localHtml) {
        Spanned spanned = Html.fromHtml(localHtml);
        textView.setText(spanned);

        // Empty text has no spans, so nothing is replaced and no movement method is set.
        if (spanned.length() > 0) {
            URLSpan[] spans = spanned.getSpans(0, spanned.length() - 1, URLSpan.class);

            if (spans.length > 0) {
                for (URLSpan span : spans) {
                    int start = spanned.getSpanStart(span);
                    int end = spanned.getSpanEnd(span);

                    DetailUrlSpan overriddenSpan = new DetailUrlSpan(span.getURL());
                    // Each pass copies the view's current text, which already holds earlier
                    // replacements. Positions come from the original spanned, whose characters
                    // match, so every replacement builds up.
                    SpannableString spanString = new SpannableString(textView.getText());
                    spanString.removeSpan(span);
                    spanString.setSpan(overriddenSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    textView.setText(spanString);
                }
                // LinkMovementMethod is needed for taps to reach the spans' onClick.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Link span whose click opens the URL in the detail screen for a result with request code 101.
     * The widget's context must be a FlipboardActivity or the cast throws.
     */
    public static final class DetailUrlSpan extends URLSpan {
        public DetailUrlSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            Intent intent = NavigationHelper.createDetailIntent(widget.getContext(), null, (String) null, true, false, null);
            intent.putExtra("detail_open_url", this.getURL());
            ((FlipboardActivity) widget.getContext()).startActivityForResult(intent, 101);
        }
    }

    /**
     * Overload with no completion callback.
     */
    public static void animateViewToRect(View view, Rect toRect, int duration, Rect velocityDeltaRect) {
        animateViewToRect(view, toRect, duration, velocityDeltaRect, null);
    }

    public static void animateViewToRect(View view, Rect toRect, int duration, Rect velocityDeltaRect, Runnable runOnCompletion) {
        int currentLeft = view.getLeft();
        int currentTop = view.getTop();
        // Animates only if left or top differs; a change of size alone is applied at once by
        // layout. Example: same top-left with a larger toRect lays out immediately and posts the
        // callback to the main thread.
        if (currentLeft != toRect.left || currentTop != toRect.top) {
            new FloatAnimator.ViewMoveAnimator(view, duration, toRect, velocityDeltaRect, runOnCompletion);
        } else {
            view.layout(toRect.left, toRect.top, toRect.right, toRect.bottom);
            if (runOnCompletion != null) {
                FlipboardManager.runOnMainThread(runOnCompletion);
            }
        }
    }

    public static void resetUiState() {
        // Clears both the image disk cache and the UiStateCache.
        ImageManager.clearDiskCache();
        UiStateCache.clear();
    }

    public static void checkUiThread(String methodName) {
        // Off the main thread this reports a RuntimeException with the method name as the log
        // message; it does not throw.
        if (!ViewUtil.isMainThread(methodName)) {
            RuntimeException e = new RuntimeException("checkUIThread failed");
            Severity severity = Severity.WARNING;
            reportCrash(e, methodName);
        }
    }

    /**
     * Precedence is the cover item's target, then the section meta, then the user's magazine
     * matching the TOC section's remote id. Returns null if none has one; the item may be null but
     * the section may not.
     */
    public static String getMagazineTargetFor(Section section, FeedItem itemForSectionCover) {
        String magazineTarget = null;
        // Get magazine target from meta for section or item cover metadata
        if (itemForSectionCover != null) {
            magazineTarget = itemForSectionCover.getMagazineTarget();
        }

        if (magazineTarget == null) {
            magazineTarget = section.getMeta2().getMagazineTarget();
        }

        if (magazineTarget == null) {
            Magazine magazine = FlipboardManager.instance.getUser().getMagazineByRemoteId(section.tocSection.getRemoteid());
            if (magazine != null) {
                magazineTarget = magazine.magazineTarget;
            }
        }

        return magazineTarget;
    }

    public static void compressBitmapToFile(Bitmap bitmap, File file) {
        try {
            OutputStream stream = new FileOutputStream(file);
            try {
                // JPEG at quality 80; the stream is closed in finally even if compress throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            // IO errors are reported, not thrown, so saveBitmapToCache goes on with the file as
            // left.
            Log2.main.reportException(e);
        }
    }

    /**
     * Sends the item to the magazine's target on the io scheduler and turns a false result into an
     * error. It delivers on the main thread, tied to the activity's lifecycle, behind a "sending"
     * progress indicator.
     */
    public static void flipIntoMagazine(final FlipboardActivity activity, final Magazine magazine, String itemId, String items) {
        List<String> feedTargets = new ArrayList<String>();
        feedTargets.add(magazine.magazineTarget);
        Observable<String> observable = FlapRequests.getClient2().compose(items, magazine.service, itemId, magazine.remoteid, feedTargets, null)
          .subscribeOn(Schedulers.io())
          .map(new Func1<FlapObjectResult, String>() {
              @Override
              public String call(FlapObjectResult result) {
                  if (result.success) {
                      return (String) result.result;
                  } else {
                      // Throwing inside map routes the failure to onError below.
                      throw new RuntimeException("Flap returned false");
                  }
              }
          })
          .compose(AndroidObservables.bindActivity(activity))
          .observeOn(AndroidSchedulers.mainThread());
        FlipboardActivity.ProgressConfig progress = activity.progressIndicator().withMessage(R.string.sending);
        // The progress indicator closes by itself when the stream completes.
        progress.dismissOnComplete = true;
        observable.compose(progress.toTransformer())
          .subscribe(new DefaultSubscriber<String>() {
              @Override
              public void onNext(String uri) {
                  // On success, shows a toast, refreshes the user and records the flip.
                  ToastUtil.show(activity,
                    String.format(activity.getApplicationContext().getString(R.string.flipped_into_format),
                      magazine.title));
                  FlipboardManager.instance.getUser().refresh(true);
                  FlipboardManager.instance.getUser().recordFlip();
              }

              @Override
              public void onCompleted() {
                  // Finishing with RESULT_OK happens only on completion; an error leaves the
                  // activity open.
                  activity.setResult(Activity.RESULT_OK);
                  activity.finish();
              }

              @Override
              public void onError(Throwable e) {
                  String message;
                  // The offline message is chosen when no network is available, the generic one
                  // otherwise.
                  if (!NetworkManager.isNetworkAvailable()) {
                      message = activity.getString(R.string.flip_error_offline);
                  } else {
                      message = activity.getString(R.string.flip_error_generic);
                  }
                  activity.feedbackHud().show(R.drawable.progress_fail, message);
              }
          });
    }

    public static String buildUserAgent(String base) {
        // The base is followed by the app token and version string.
        String uaString = StringUtil.format("%s Flipboard/%s", base, AppInfo.versionString());
        // ", Android" is appended only when neither the base nor the version already contains
        // "Android".
        if (!uaString.contains("Android")) {
            uaString += ", Android";
        }
        return uaString;
    }

    public static void reportCrash(Throwable cause, String message) {
       // The message is logged first so it is attached to the report that follows.
       FirebaseCrash.log(message);
       FirebaseCrash.report(cause);
    }

    /**
     * Shows a long snackbar with a brand-red background and bold text found by the snackbar_text
     * id; onHidden is added only when not null.
     */
    public static void showSnackbar(View layout, Context context, int text, Snackbar.Callback onHidden) {
        Snackbar snackBar = Snackbar.make(layout, text, Snackbar.LENGTH_LONG);
        View snackView = snackBar.getView();
        snackView.setBackgroundColor(ContextCompat.getColor(context, R.color.brand_red));
        TextView textView = (TextView) snackView.findViewById(R.id.snackbar_text);
        textView.setTypeface(FlipboardManager.getBoldTypeface());
        if (onHidden != null) {
            snackBar.addCallback(onHidden);
        }
        snackBar.show();
    }

    /**
     * Walks through nested FlipViews to their current pages, notifying each FeedItemHost on the
     * way, then recurses into the final view's children. Only the current page of a FlipView is
     * visited, so hidden pages keep their state.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        View tmp = view;
        while (true) {
            if (tmp instanceof FeedItemHost) {
                ((FeedItemHost)tmp).onEnabledChanged(enabled);
            }
            if (!(tmp instanceof FlipView)) {
                break;
            }
            tmp = ((FlipView)tmp).getCurrentView();
        }
        if (tmp instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) tmp;
            int children = parent.getChildCount();
            for (int i = 0; i < children; i++) {
                setEnabledRecursive(parent.getChildAt(i), enabled);
            }
        }
    }

    public enum Severity {
        INFO, WARNING, ERROR
    }
}
