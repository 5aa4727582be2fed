package flipboard.sharepackages;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import flipboard.activities.FlipboardActivity;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlapRequests;
import flipboard.service.Section;
import flipboard.util.Log2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Builds what a share sends (SharePackage): the item's image as a content link another app may read,
 * and the text with the item's short link (its own link when no short one can be had).
 */
public final class SharePackageHelper {
    static final Log2 log = Log2.create("share");

    private SharePackageHelper() {
    }

    /**
     * The item's image saved as a JPEG file in the app's cache, as a content link of the app's file
     * provider (the share intent grants the reading of it), or null when the item has none or it
     * cannot be had. largeImage takes the item's largest image, else one of at most 512 pixels.
     */
    public static Observable<Uri> fetchImageUri(final FlipboardActivity activity, Section section, final FeedItem item, final boolean largeImage) {
        final Image image = item.getAvailableImage();
        final String url = image == null ? item.getImageUrl() : largeImage ? image.getLargestAvailableUrl() : image.getBestFitUrl(512, 512);
        if (url == null) {
            return Observable.just((Uri) null);
        }
        flipboard.util.ImageManager.with(activity); // makes the app's image loader the shared one (before any other use of it)
        return Observable.fromCallable(() -> {
            RequestCreator request = Picasso.get().load(url);
            if (!largeImage) {
                request.resize(512, 512);
            }
            Bitmap bitmap = request.get();
            File dir = new File(activity.getCacheDir(), "shared_images");
            dir.mkdirs();
            File file = new File(dir, (item.getId() != null ? item.getId().replaceAll("[^A-Za-z0-9._-]", "_") : "item") + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        }).subscribeOn(Schedulers.io()).onErrorReturn(error -> {
            log.warning("image of %s not had for sharing: %s", item.getId(), error);
            return null;
        });
    }

    /** The package a share starts from: the item's id and the image link fetchImageUri gave (or none). */
    public static Func1<Object, SharePackage> createImagePackage(final FeedItem item) {
        return imageUri -> {
            SharePackage sharePackage = new SharePackage();
            sharePackage.id = item.getId();
            sharePackage.imageUri = (Uri) imageUri;
            return sharePackage;
        };
    }

    /** Logs the finished package before it goes to the app the user picked. */
    public static Action1<SharePackage> logSharePackage(final FlipboardActivity activity, final Section section, final FeedItem item) {
        return sharePackage -> log.info("sharing %s from %s: %s (image %s)", item.getId(),
                section != null ? section.getRemoteId() : null, sharePackage.text, sharePackage.imageUri);
    }

    /**
     * Fills in the package's link and text: the server's short link for the item (its own link
     * when the server gives none) after the item's title.
     */
    public static Func1<SharePackage, Observable<SharePackage>> createSharePackage(final FlipboardActivity activity, Section section, final FeedItem item) {
        return sharePackage -> {
            final SharePackage result = sharePackage != null ? sharePackage : new SharePackage();
            result.id = item.getId();
            result.sourceURL = item.getSourceURL();
            return FlapRequests.shortenUrl(activity, item.getSourceURL())
                    .map(response -> response.success && response.result != null ? response.result : item.getSourceURL())
                    .onErrorReturn(error -> item.getSourceURL())
                    .map(link -> {
                        result.shortURL = link;
                        String title = item.getTitle();
                        result.text = title != null && title.length() > 0 ? title + " " + link : link;
                        return result;
                    });
        };
    }
}
