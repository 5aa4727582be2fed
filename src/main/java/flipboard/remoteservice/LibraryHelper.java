/*
 * Maps an external library request onto a Flipboard section and opens it. getSectionId reads the
 * locally cached externalLibraryFeeds.json map and looks up a key built from category, country and
 * content type. openLibraryItem parses its string arguments, calls getSectionId and, when a
 * section is found, starts the item's detail screen. The failures it checks for are logged and
 * returned as null or false.
 */
package flipboard.remoteservice;

import android.content.Context;
import android.content.Intent;

import flipboard.e.JsonParser;
import flipboard.service.FlipboardManager;
import flipboard.service.WatchedFile;
import flipboard.toolbox.MathUtil;
import flipboard.util.Log2;
import flipboard.util.NavigationHelper;

import java.util.Locale;
import java.util.Map;

public final class LibraryHelper {

	/**
     * Find the section Id for given category and string. Returns null if either:
     * - category is null or empty, or
     * - locale is null
     * - Can't find the section id based on the extracted key based on category/locale/contentType
	 */
	public static String getSectionId(String category, Locale locale, FLFeedItemContentProvider.ContentType contentType) {
		if (category == null || category.length() == 0 || locale == null) {
			Log2.log(Log2.LogLevel.ERROR, "Get section id null. Either categoryId is null/empty or locale is none", new Object[0]);
			return null;
		}

        WatchedFile feedsWatchedFile = FlipboardManager.instance.getService("externalLibraryFeeds.json");
        // Asks the watched file to refresh, then relies on its ready flag; when the file is not
        // ready, the lookup gives up with null and does not wait.
        feedsWatchedFile.fetchRemote(false);
        if (!feedsWatchedFile.ready) {
            Log2.log(Log2.LogLevel.ERROR,"Get section id null. WatchFile not ready", new Object[0]);
            return null;
        }

        byte[] rawData = feedsWatchedFile.readLocalBytes();
        if (rawData == null) {
            Log2.log(Log2.LogLevel.ERROR, "Feeds file was supposed to be ready, but it had no data", new Object[0]);
            return null;
        }

        Map feedsMap = JsonParser.fromJson(rawData, Map.class);

        String countryCode = locale.getCountry().toLowerCase(Locale.US);
        // Key format is category_country_contenttype, with country and type lowercased: category
        // "news", a locale with country "US" and a content type named X give "news_us_x"; a locale
        // with no country gives "news_unknown_x".
        String key = category + "_" + (countryCode.length() == 0 ? "unknown" : countryCode) + "_" + contentType.toString().toLowerCase(Locale.US);
        String result = MathUtil.getString(feedsMap, key);

        Log2.log(Log2.LogLevel.DEBUG,"Found section for API lib [Key: %s] [result: %s]", key, result);
		return result;
	}

	public static boolean openLibraryItem(Context context, String category, String requestedLocale, String contentType, String itemId) {

        Log2.log(Log2.LogLevel.DEBUG, "Handle url from fliplib showLibraryItem  [category: %s]  [contentType: %s]  [locale: %s]  [itemId: %s]", category, contentType, requestedLocale, itemId);

		if (category == null || requestedLocale == null || contentType == null || itemId == null) {
			Log2.log(Log2.LogLevel.WARN,"Can't open item, parameters are not valid: category: %s, locale: %s, contentType: %s, itemId: %s", category, requestedLocale, contentType, itemId);
			return false;
		}

        try {
            // requestedLocale must look like "en_US": the first part is the language, the second
            // the country, and any further parts are ignored.
            String[] splitLocale = requestedLocale.split("_");
            // contentType must match an enum constant name exactly, because valueOf is
            // case-sensitive and throws IllegalArgumentException otherwise.
            String sectionId = getSectionId(category, new Locale(splitLocale[0], splitLocale[1]), FLFeedItemContentProvider.ContentType.valueOf(contentType));

            Log2.log(Log2.LogLevel.DEBUG, "Handle url from fliplib get section [sectionId %s]  [itemId: %s]", sectionId, itemId);

            if (sectionId != null) {
                // Opens the item's detail view, passing the item id and the resolved section id.
                Intent detailIntent = NavigationHelper.createDetailIntent(context, itemId, sectionId, false, false, "flipboard_data_lib");
                context.startActivity(detailIntent);
                return true;
            } else {
                Log2.log(Log2.LogLevel.WARN, "Could not find the feed this item belongs to. The parameters are invalid or there is a configuration issue on the Flipboard servers. category: %s, locale: %s, contentType: %s, itemId: %s", category, requestedLocale, contentType, itemId);
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            // Unknown ContentType or a locale without a country part
            Log2.log(Log2.LogLevel.WARN, "Can't open item, not a valid ContentType: %s or Locale: %s", contentType, requestedLocale);
        }

		return false;
	}
}
